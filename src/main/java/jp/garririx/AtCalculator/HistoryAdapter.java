/*
 * Feeds the history ListView from a RowList that is rebuilt from the activity when the adapter is
 * created and on each reloadHistory() call. Each row draws its command, text and memory key, with
 * highlight, first/last markers and an undo button whose visibility follows the activity's step
 * list and engine. An item click stores the clicked position, which decides whether the correction
 * buttons show and which row getSelectedText and getSelectedStepIndex read. copyHistory turns
 * every row into one line of clipboard text.
 */
package jp.garririx.AtCalculator;

import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;

import java.util.ArrayList;

/**
 * 履歴表示用アダプタ
 */
public class HistoryAdapter extends BaseAdapter implements AdapterView.OnItemClickListener
{
	/**
	 * Rows are kept in list order, so adapter positions and selectedPosition index straight into
	 * this list.
	 */
	public RowList history;
	LayoutInflater inflater;
	MainActivity activity;
	/**
	 * -1 means no selection; refreshEditButtons resets it to -1 when it no longer fits the list.
	 */
	private int selectedPosition;

	/**
	 * コンストラクタ
	 * 
	 * @param act
	 */
	public HistoryAdapter(final MainActivity act)
	{
		super();
		this.activity=act;
		inflater=(LayoutInflater)activity.getSystemService(android.content.Context.LAYOUT_INFLATER_SERVICE);

		selectedPosition=-1;
		history=new RowList();
		// The first reload is timed, and the elapsed milliseconds are written to the debug log.
		long e1=System.currentTimeMillis();
		reloadHistory();
		long e2=System.currentTimeMillis();
		Log.d("########## setRireki","e1="+(e2-e1));
	}

	/**
	 * Call only when hasSelection() is true, because the row at selectedPosition is read without a
	 * check.
	 */
	public int getSelectedStepIndex()
	{
		return history.get(selectedPosition).index;
	}

	/**
	 * displayed picks the row's display text over its copy text; with no selection the result is
	 * "".
	 */
	public String getSelectedText(final boolean displayed)
	{
		if(selectedPosition<0) return "";
		return displayed?history.get(selectedPosition).getDisplayText():history.get(selectedPosition).getCopyText();
	}

	public boolean hasSelection()
	{
		return selectedPosition>=0;
	}

	/**
	 * Each row becomes command, then text after a space if the text is non-empty, then the memory
	 * key in brackets if it is non-empty, e.g. "+", "1,234", "M+" gives "+ 1,234 [M+]".
	 */
	public void copyHistory(final boolean displayed)
	{
		final ArrayList<String> res=new ArrayList<String>();
		if(displayed)
		{
			for(final RowEntry r:history)
			{
				res.add(r.command+
						(r.getDisplayText().equals("")?"":(" "+r.getDisplayText()))+
						(r.memoryKey.equals("")?"":(" ["+r.memoryKey+"]"))
						);
			}
		}
		else
		{
			for(final RowEntry r:history)
			{
				res.add(r.command+
						(r.getCopyText().equals("")?"":(" "+r.getCopyText()))+
						(r.memoryKey.equals("")?"":(" ["+r.memoryKey+"]"))
						);
			}
		}
		// Lines are joined with "\n" and no trailing newline; an empty history copies "".
		StringBuilder r=new StringBuilder();
		if(res.size()>0)
		{
			r.append(res.get(0));
		}
		for(int i=1;i<res.size();i++)
		{
			r.append("\n");
			r.append(res.get(i));
		}
		activity.copyToClipboard(r.toString());
	}

	/**
	 * The portrait and landscape correction buttons are always switched together.
	 */
	private void setEditButtonsVisible(final boolean isVisible)
	{
		activity.findViewById(R.id.btnEditCorrectPort).setVisibility(!isVisible?View.INVISIBLE:View.VISIBLE);
		activity.findViewById(R.id.btnEditCorrectLand).setVisibility(!isVisible?View.INVISIBLE:View.VISIBLE);
	}

	public void refreshEditButtons()
	{
		// Clamping comes first, so that a list shortened by a reload is never read past its end.
		if(selectedPosition>=history.size()) selectedPosition=-1;

		setEditButtonsVisible(selectedPosition<0?false:history.get(selectedPosition).hasIndex());
	}

	/** 履歴リストを読み直す。 */
	public void reloadHistory()
	{
		// The list is cleared before rebuild, and notifyDataSetChanged then makes the ListView
		// draw the new rows.
		history.clear();
		history.rebuild(this.activity);
		notifyDataSetChanged();
	}

	@Override
	public int getCount()
	{
		return history.size();
	}

	@Override
	public Object getItem(final int position)
	{
		return history.get(position);
	}

	@Override
	public long getItemId(final int position)
	{
		return position;
	}

	/**
	 * 
	 * 履歴１行分のレイアウトを処理する。以下の要素を持つ。<br>
	 * ＜文字列２つ＞ R.id.textNum加減乗除などの記号+数値。後者には区切り文字などが自動的に付与されている。<br>
	 * R.id.textCmd メモリー演算のキー名<br>
	 * 
	 * @return ListViewと同じ並び順でアイテムの値と対応するViewを戻す。<br>
	 *         View そのものは、適宜、再利用をする。
	 */
	@Override
	public View getView(final int position,final View convertView,final android.view.ViewGroup parent)
	{
		ListView listView=(ListView) parent;
		View view;
		// A recycled row view is reused, so every property set below must be set in both branches.
		if(convertView==null)
		{
			view=inflater.inflate(R.layout.layout_row_rireki,parent,false);
		}
		else
		{
			view=convertView;
		}

		RowEntry row=history.get(position);
		LcBtn txtNum=view.findViewById(R.id.textNum);
		LcBtn txtCmd=view.findViewById(R.id.textCmd);
		
		// The highlight follows the ListView's checked position; the pre marker shows on the first
		// row only and the post marker on the last row only.
		view.findViewById(R.id.row_highlight).setVisibility(listView.getCheckedItemPosition()==position?View.VISIBLE:View.GONE);
		view.findViewById(R.id.pre).setVisibility(position==0?View.VISIBLE:View.GONE);
		view.findViewById(R.id.post).setVisibility(position==history.size()-1?View.VISIBLE:View.GONE);

		// && binds tighter than ||: undo shows on the last row when the step list has items, or on
		// every row when it is empty and a value has been entered.
		if(activity.stepList.hasItems()
				&&(position==history.size()-1)
				||!activity.stepList.hasItems()
						&&activity.calc.entered
		)
		{
			view.findViewById(R.id.btnUndo).setVisibility(View.VISIBLE);
		}
		else
		{
			view.findViewById(R.id.btnUndo).setVisibility(View.GONE);
		}
		
		// A space goes between command and text only when the command is non-empty and the row is
		// a separator, so "+" and "5" give "+ 5" or "+5".
		txtNum.setText(row.command+((row.command.equals("")||!row.isSeparator())?"":" ")+row.getDisplayText());

		if(row.isTotal)
		{
			txtNum.setPaintFlags(txtNum.getPaintFlags()|Paint.UNDERLINE_TEXT_FLAG);
		}
		else
		{
			// The underline flag is cleared as well as set, because a recycled view may still
			// carry it from a total row.
			txtNum.setPaintFlags(txtNum.getPaintFlags()&~Paint.UNDERLINE_TEXT_FLAG);
		}

		if(row.memoryKey.equals(""))
		{
			// INVISIBLE keeps the key's space in the row layout, unlike GONE.
			txtCmd.setVisibility(View.INVISIBLE);
		}
		else
		{
			txtCmd.setVisibility(View.VISIBLE);
			txtCmd.setText(row.memoryKey);
			// Only the square-root key label uses the activity's math font.
			txtCmd.setTypeface(row.memoryKey.equals("\u221a")?activity.mathFont:Typeface.DEFAULT);
		}

		return view;
	}

	@Override
	public void onItemClick(final AdapterView<?> adp,final View view,final int position,final long id)
	{
		// The redraw is requested before the new position is stored; refreshEditButtons then shows
		// or hides the correction buttons.
		notifyDataSetChanged();
		selectedPosition=position;
		refreshEditButtons();
	}
}
