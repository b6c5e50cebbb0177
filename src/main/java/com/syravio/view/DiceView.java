/*
 * An image button that plays a shake animation and sound when rollDice6 is called, then flips
 * through random die faces by setting random levels 0..5 on its drawable. The frames come from
 * delayed Handler messages whose payload counts down from 7, so eight faces appear 200 ms apart
 * and the last one stays.
 */
package com.syravio.view;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;

import com.syravio.R;
import com.syravio.util.SoundManager;

import java.lang.ref.WeakReference;
import java.security.SecureRandom;
import java.util.Random;

public class DiceView extends ImageButton {

	private Animation shakeDice6;
	private Random rnd = new SecureRandom();
	private SoundManager soundManager;
	private DiceHandler mHandler;
	private static final int  HANDLE_DICE_6 = 1;

	public DiceView(final Context context) {
		this(context, null);
	}

	public DiceView(final Context context, final AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public DiceView(final Context context, final AttributeSet attrs,
			final int defStyle) {
		super(context, attrs, defStyle);

		if (!isInEditMode()) {
			shakeDice6 = AnimationUtils.loadAnimation(context, R.anim.shake);
			soundManager = new SoundManager(context);
		}
		setFocusable(true);
		setImageResource(R.drawable.dice_six);

		mHandler = new DiceHandler(this);
	}

	public void rollDice6() {
		soundManager.play(R.raw.shake_dice);
		shakeDice6.reset();
		startAnimation(shakeDice6);

		// The payload 7 is the number of frames still to follow after the first one.
		mHandler.sendMessageDelayed(
				Message.obtain(mHandler, HANDLE_DICE_6, 7),
				200);
	}

	@Override
	protected void onDetachedFromWindow() {
		soundManager.release();
		super.onDetachedFromWindow();
	}

	/**
	 * A counter of 0 ends the chain, so a roll settles about 1.6 s after it starts.
	 */
	private void showDice6(final int counter) {
		final int imageID = rnd.nextInt(6);

		getDrawable().setLevel(imageID);

		if (counter > 0) {
			mHandler.sendMessageDelayed(
					Message.obtain(mHandler, HANDLE_DICE_6, counter - 1), 200);
		}
	}

	static class DiceHandler extends Handler {

		/**
		 * Weak, so messages still in the queue do not keep a detached view reachable; messages for
		 * a collected view are dropped.
		 */
		WeakReference<DiceView> diceViewRef;

		public DiceHandler(final DiceView diceView) {
			diceViewRef = new WeakReference<DiceView>(diceView);

		}

		@Override
		public void handleMessage(final Message msg) {
			final Integer result = (Integer) msg.obj;

			switch (msg.what) {
			case HANDLE_DICE_6:
				final DiceView diceView = diceViewRef.get();
				if (diceView != null) {
					diceView.showDice6(result);
				}
				break;
			}
		}
	}
}
