/*
 * Runs the Play in-app review flow for an activity and exposes its progress as a polled status
 * code and an error string. request moves to the UI thread and asks the review manager for review
 * info. On success it launches the flow with that info. Each completion listener writes status, or
 * writes the error through fail. The fields are volatile, so a poller on another thread sees the
 * listeners' latest writes.
 */
package com.obdemex.review;

import android.app.Activity;

import com.google.android.play.core.review.ReviewManagerFactory;

import com.google.android.play.core.review.ReviewManager;

/**
 * 轻量封装：只启动 Play 真实请求，status 由 SDK 回调更新。
 */
public final class InAppReview {

    /**
     * Starts at 0, becomes 1 just before the flow is launched, becomes 2 when the launch completes
     * successfully, and becomes -1 on any failure.
     */
    private volatile int status;
    private volatile boolean cancelled;
    private volatile String error = "";

    /* ------------------------------------------------------------------ API */
    public void request(Activity activity) {
        /* 直接保证在 UI 线程里执行，无论调用方在哪 */
        activity.runOnUiThread(() -> {
            // Cancellation is only checked here and before launching. Once the flow has been
            // launched, its result still updates status.
            if (cancelled) {
                return;
            }

            try {
                ReviewManager client = ReviewManagerFactory.create(activity);

                client.requestReviewFlow().addOnCompleteListener(task -> {
                    if (cancelled) {
                        return;
                    }
                    if (!task.isSuccessful()) {
                        fail(task.getException());
                        return;
                    }

                    /* Activity 可能此时已结束，再防一次 */
                    if (activity.isFinishing() || activity.isDestroyed()) {
                        fail(new IllegalStateException("Activity is no longer available"));
                        return;
                    }

                    try {
                        // Set before the launch, so a caller polling during the review sees 1.
                        status = 1;
                        client.launchReviewFlow(activity, task.getResult())
                              .addOnCompleteListener(done -> {
                                  // Success means the flow finished. It does not show whether the
                                  // user actually left a review.
                                  if (done.isSuccessful()) {
                                      status = 2;
                                  } else {
                                      fail(done.getException());
                                  }
                              });
                    } catch (Exception ex) {
                        fail(ex);
                    }
                });

            } catch (Exception ex) {
                fail(ex);
            }
        });
    }

    /**
     * Sets only the flag. It does not change status, so a cancelled request stays at its last
     * value, such as 0.
     */
    public void cancel() {
        cancelled = true;
    }

    public int getStatus() {
        return status;
    }   // 0,1,2,-1

    public String getError() {
        return error;
    }   // 失败时返回原因

    /* ------------------------------------------------------------------ util */
    private void fail(Exception ex) {
        // The error is written before status, so a poller that reads -1 and then calls getError
        // gets the reason that belongs to that failure.
        error = ex == null ? "Unknown Play review error" : ex.toString();
        status = -1;
    }
}
