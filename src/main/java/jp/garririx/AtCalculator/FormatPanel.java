/*
 * Shows the format choices in the shared overlay and, on a pick, stores the new display mode and
 * puts a format example on the format button. It then clears the overlay and tells the activity
 * the dialog closed.
 */
package jp.garririx.AtCalculator;

import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioGroup;

import app.storage.DecimalUtils;

public class FormatPanel implements Updatable,RadioGroup.OnCheckedChangeListener {
  private MainActivity atAct;
  public FormatPanel(MainActivity atAct) {
    this.atAct=atAct;
  }

  @Override
  public void refresh() {

  }

  public void hide() {
    ViewGroup cmd = atAct.findViewById(R.id.faceOverwrap);
    cmd.removeAllViews();
    cmd.setVisibility(View.GONE);
  }

  public void showFormatMenu() {
    ViewGroup cmd = atAct.findViewById(R.id.faceOverwrap);
    cmd.removeAllViews();
    View mv = atAct.getLayoutInflater().inflate(R.layout.layout_format,cmd);

    final RadioGroup rg = mv.findViewById(R.id.optFormat);
    rg.setOnCheckedChangeListener(this);
    cmd.setVisibility(View.VISIBLE);
  }

  @Override
  public void onCheckedChanged(RadioGroup group,int checkedId) {
    // The chosen radio button's tag holds the mode number as text; parseIntOr is given 0 as its
    // fallback.
    atAct.settings.displayMode
        = DecimalUtils.parseIntOr(group.findViewById(checkedId).getTag().toString(),0);
    ((LcBtn) atAct.findViewById(R.id.btnFormat)).setText(atAct.settings.getFormatExample());
    hide();
    atAct.closeFormatDialog();
  }

}
