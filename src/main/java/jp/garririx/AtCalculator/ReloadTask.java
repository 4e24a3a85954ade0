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
		progressDialog = new TimedDialog(activity);
		progressDialog.setAutoDismiss(false);
		progressDialog.setMessageResource(R.string.msgInProgress);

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
			pendingItem=this.activity.calc.copy();
		} else
		{
			pendingItem = null;
		}
	
	lastList=this.activity.stepList;
	// The old list is kept for the replay while a fresh list takes its place.
	this.activity.stepList=new HistoryData(this.activity);

	//	操作済みの履歴を上から順に処理する。
	// The replay starts from the engine saved with the first step, so the list must not be empty.
	this.activity.calc=lastList.get(0).calcState.copy();

	this.activity.pendingCalc=new CalculatorEngine(this.activity);

	for(int i=0;i<lastList.size();i++)
	{
		final HistoryEntry step=lastList.get(i);
		// Numbers go through enterValue. Everything else is fed to input as a key.
		if(step.isNumberInput())
		{
			this.activity.calc.enterValue(step.text);	
		}
		else
		{
			this.activity.calc.input(step.text);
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
