/*
 * Static helpers that animate views: fade to a given alpha, turn to an angle or spin without end,
 * and pop a view out of (or back into) a point by animating its clip rectangle. AnimatorListener
 * supplies empty callbacks so callers override only what they need, and adds onAnimating, which
 * popup calls from its rectangle evaluator on each evaluated frame with the progress fraction.
 */
package com.ralnoza.androidclient.util;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.TypeEvaluator;
import android.graphics.Rect;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;

public class AnimatorUtils {
	
	/**
	 * Adapter with empty bodies; popup registers it on its AnimatorSet and also feeds onAnimating
	 * from the clip evaluator.
	 */
	public static class AnimatorListener implements Animator.AnimatorListener {
		@Override
		public void onAnimationStart(Animator animation) {

		}

		@Override
		public void onAnimationEnd(Animator animation) {

		}

		@Override
		public void onAnimationCancel(Animator animation) {

		}

		@Override
		public void onAnimationRepeat(Animator animation) {
			
		}
		
		/**
		 * Receives a fraction from 0 to 1; the Animator passed is the whole popup set, not the
		 * single clip animator.
		 */
		public void onAnimating(Animator animation, float rate) {
			
		}
	}
	
	/**
	 * 渐变显示/隐藏
	 * @param view
	 * @param alpha
	 * @param duration
	 * @param listener
	 */
	public static void alpha(View view, float alpha, long duration, AnimatorListener listener) {
		// A ViewPropertyAnimator starts on its own at the next frame, so no start call is needed;
		// passing null replaces any listener left from an earlier call on the same view.
		view.animate()
		.alpha(alpha)
		.setDuration(duration)
		.setListener(listener);
	}
	
	/**
	 * 旋转
	 * @param view
	 * @param fromDegrees
	 * @param toDegrees
	 * @param duration
	 */
	public static void rotation(final View view, final float fromDegrees, final float toDegrees, final int duration) {
		// Snaps to fromDegrees with a zero-length animation, then runs the real turn from its end
		// callback. The listener is cleared first because view.animate() reuses the same animator,
		// so otherwise the second animation's end would call this callback again.
		view.animate()
		.rotation(fromDegrees)
		.setDuration(0)
		.setListener(new AnimatorListener() {
			@Override
			public void onAnimationEnd(Animator animation) {
				if(fromDegrees!=toDegrees) {
					view.animate()
					.setListener(null)
					.rotation(toDegrees)
					.setDuration(duration);
				}
			}
		});
	}
	
	/**
	 * 旋转
	 * @param view
	 * @param duration
	 * @param noPause
	 */
	public static void rotation(View view, int duration, boolean noPause) {
		// Turns 0 to 360 degrees about the view's centre (half its own width and height),
		// repeating until the view's animation is cleared.
		RotateAnimation animation = new RotateAnimation(0, 360,
				   Animation.RELATIVE_TO_SELF, 0.5f,
				   Animation.RELATIVE_TO_SELF, 0.5f);
		animation.setRepeatCount(Animation.INFINITE);
		animation.setDuration(duration);
		// The default interpolator eases in and out of each turn, so the spin slows at every full
		// circle; linear keeps a steady speed.
		if(noPause) animation.setInterpolator(new LinearInterpolator());
		view.startAnimation(animation);
	}
	
	
	
	/**
	 * 弹出窗口
	 * @param view
	 * @param pop
	 * @param withAlpha
	 * @param startX
	 * @param startY
	 * @param duration
	 * @param animatorListener
	 */
	public static void popup(View view, boolean pop, boolean withAlpha, int startX, int startY, long duration, final AnimatorListener animatorListener) {
		final AnimatorSet animatorSet = new AnimatorSet();
		
		// 透明度
		ObjectAnimator animator1 = withAlpha ? ObjectAnimator.ofFloat(view, "alpha", new float[]{pop ? 0 : 1, pop ? 1 : 0}) : null;
		
		// 动画放大/缩小 
		final Rect rect0 = new Rect(startX, startY, startX + 1, startY + 1);
		// The clip runs between a 1x1 rect at (startX, startY) and the full view bounds; pop=true
		// grows out of the point, false shrinks back into it. Width and height are read now, so an
		// unlaid-out view gives a zero target.
		final Rect rect1 = new Rect(0, 0, view.getWidth(),  view.getHeight());
		ObjectAnimator animator2 = ObjectAnimator.ofObject(view, "clipBounds",  
			new TypeEvaluator<Rect>() {
                 @Override  
                 public Rect evaluate(float fraction, Rect startValue, Rect endValue) {
            		 // Each edge moves linearly: start left 50, end left 0, fraction 0.5 gives 50
            		 // - (int)(50 * 0.5) = 25.
            		 if(animatorListener!=null) animatorListener.onAnimating(animatorSet, fraction);
            		 return new Rect(
            				 startValue.left - (int)((startValue.left - endValue.left) * fraction),
            				 startValue.top - (int)((startValue.top - endValue.top) * fraction),
            				 startValue.right + (int)((endValue.right - startValue.right) * fraction),
            				 startValue.bottom + (int)((endValue.bottom - startValue.bottom) * fraction)
            		 );  
                 } 
			}, 
			pop ? rect0 : rect1, pop ? rect1 : rect0);
	
		// The set's duration is applied to every child, so the clip and fade always finish
		// together.
		animatorSet.setDuration(duration);
		
		if(animator1!=null) animatorSet.play(animator2).with(animator1);
		else animatorSet.play(animator2);
		
		// The same listener gets start, end and cancel events for the set as well as the per-frame
		// onAnimating calls.
		if(animatorListener!=null) animatorSet.addListener(animatorListener);
		animatorSet.start();
	}
}
