package jp.garririx.AtCalculator;

import android.os.Handler;

import app.dialog.TimedDialog;

/** 計算等の再処理を行います。 */
public class ReloadTask implements Runnable
{
	private MainActivity activity;
	private TimedDialog progressDialog;
	private Handler handler;

	/**	処理完了時コールバック */
	public interface Callback
	{
		void onFinished();
	}

	private Callback onDone = null;

	public ReloadTask(final MainActivity activity)
	{
		super();
		this.activity = activity;
	}

	public void start()
	{
		// The Handler binds to the calling thread's Looper, so start must run on a looper thread.
		// The replay and its completion both run there, after the progress dialog is put up, as the
		// replay replaces the history and engines that the screen reads.
		handler = new Handler();
		TimedDialog workDlg = new TimedDialog(activity);
		workDlg.setAutoDismiss(false);
		workDlg.setMessageResource(R.string.msgInProgress);
		progressDialog = workDlg;

		handler.post(this);
	}

	public ReloadTask setOnDone(Callback callback)
	{
		onDone=callback;
		return this;
	}

	@Override
	public void run()
	{
		HistoryData lastList;
		CalculatorEngine pendingItem;

		// If a number is being entered, a copy is kept so it can be re-entered after the replay.
		if (this.activity.calc.entered)
		{
			CalculatorEngine keepItem=this.activity.calc;
			pendingItem=keepItem.copy();
		} else
		{
			pendingItem = null;
		}
	
	lastList=this.activity.stepList;
	// The old list is kept for the replay while a fresh list takes its place.
	this.activity.stepList=new HistoryData(this.activity);

	//	操作済みの履歴を上から順に処理する。
	final HistoryEntry l1 = lastList.get(0);		
	// The replay starts from the engine saved with the first step, so the list must not be empty.
	this.activity.calc=l1.calcState.copy();

	this.activity.pendingCalc=new CalculatorEngine(this.activity);

	for(int i=0;i<lastList.size();i++)
	{
		final HistoryEntry l=lastList.get(i);
		// Numbers go through enterValue. Everything else is fed to input as a key.
		if(l.isNumberInput())
		{
			this.activity.calc.enterValue(l.text);	
		}
		else
		{
			this.activity.calc.input(l.text);
		}
	}

	//	現時点で数値入力中の場合、保留中の数値についても再入力して計算をやり直す。
	if(pendingItem!=null)
	{
		this.activity.calc.enterValue(pendingItem.multiplyPending());	
	}
	
	// The dismiss and the callback are posted to the handler's thread as a step of their own.
	handler.post(
			new Runnable()
			{
				@Override
				public void run()
				{
					if(progressDialog!=null){
						progressDialog.dismiss();
					}
					if(onDone!=null){
						onDone.onFinished();
					}
				}
			}
		);
	}

}
