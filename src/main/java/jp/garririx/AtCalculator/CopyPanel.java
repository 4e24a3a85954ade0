/*
 * Fills the activity's shared overlay container with a copy menu whose buttons show the
 * calculator's current value, both formatted and plain. When the review list has a selection, it
 * also shows the selected text in both forms. refresh picks the close button that matches the
 * orientation, and hide empties and hides the overlay; clicks are not handled here.
 */
package jp.garririx.AtCalculator;

import android.view.View;
import android.view.ViewGroup;

public class CopyPanel implements Updatable,View.OnClickListener {

    private MainActivity atAct;

    public CopyPanel(MainActivity atAct) {
        this.atAct = atAct;
    }

    @Override
    public void onClick(View src) {

    }

    @Override
    public void refresh() {
        ViewGroup cmd = atAct.findViewById(R.id.faceOverwrap);
        if (atAct.portrait) {
            cmd.findViewById(R.id.btnCopyClosePort).setVisibility(View.VISIBLE);
            cmd.findViewById(R.id.btnCopyCloseLand).setVisibility(View.GONE);
        } else {
            cmd.findViewById(R.id.btnCopyClosePort).setVisibility(View.GONE);
            cmd.findViewById(R.id.btnCopyCloseLand).setVisibility(View.VISIBLE);
        }
    }

    /**
     * Adds the text as a new line under the caption the button already has, e.g. a caption
     * "Formatted" plus "1,234" gives two lines.
     */
    private void appendLine(View mv, int id, String text) {
        LcBtn t = mv.findViewById(id);
        t.setText(t.getText() + '\n' + text);
    }

    public void hide() {
        ViewGroup cmd = atAct.findViewById(R.id.faceOverwrap);
        cmd.removeAllViews();
        cmd.setVisibility(View.GONE);
    }

    public void showCopyMenu() {
        ViewGroup cmd = atAct.findViewById(R.id.faceOverwrap);
        // Clearing first keeps only this menu in the overlay; inflating with the overlay as root
        // attaches the layout and returns the overlay itself, so later lookups search all of it.
        cmd.removeAllViews();
        View mv = atAct.getLayoutInflater().inflate(R.layout.layout_copy, cmd);


        appendLine(mv, R.id.btnCopyLastFormatted, atAct.calc.getFormattedDisplay());
        appendLine(mv, R.id.btnCopyLastUnformatted, atAct.calc.getDisplay());

        if (!atAct.reviewAdapter.hasSelection()) {
            mv.findViewById(R.id.hrSelected).setVisibility(View.GONE);
            mv.findViewById(R.id.captionSelected).setVisibility(View.GONE);
            mv.findViewById(R.id.commandSelected).setVisibility(View.GONE);
        } else {
            appendLine(mv, R.id.btnCopySelectedFormatted, atAct.reviewAdapter.getSelectedText(true));
            appendLine(mv, R.id.btnCopySelectedUnformatted, atAct.reviewAdapter.getSelectedText(false));
        }

        // Runs after inflation, since it looks up the close buttons inside the overlay.
        refresh();

        cmd.setVisibility(View.VISIBLE);
    }
}
