/*
 * Runs ReviewManager's requestReviewFlow and launchReviewFlow against a binder registered with
 * Robolectric for the store's bind intent. Requests therefore go through bindService, a binder
 * transaction and a one-way callback, as they would across processes. Task results arrive through
 * the main looper, so each check follows idle().
 */
package review;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;

import com.google.android.gms.tasks.Task;
import com.google.android.play.core.common.PlayCoreDialogWrapperActivity;

import de.hitcom.ceasy.AppTestBase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The review info from the bound review service, and the review dialog launched from it. */
@RunWith(RobolectricTestRunner.class)
public class ReviewFlowTest extends AppTestBase {
    /**
     * Building the manager in a field initializer works because AppTestBase has already set app.
     */
    private final ReviewManager manager = ReviewManagerFactory.create(app);

    private ReviewInfo requestFromStandIn() {
        // Robolectric hands this binder to any bindService call for the action and package that
        // ReviewRequester uses.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent(ReviewRequester.BIND_ACTION).setPackage(ReviewRequester.STORE_PACKAGE),
                new ComponentName(ReviewRequester.STORE_PACKAGE, "Review"), new StandInReviewService(app));
        // Both requests are made before the looper runs, so they share one connection, which is
        // unbound once, after both answers.
        Task<ReviewInfo> first = manager.requestReviewFlow();
        Task<ReviewInfo> second = manager.requestReviewFlow();
        idle();
        assertTrue(first.isSuccessful() && second.isSuccessful());
        assertEquals("unbound once both answered", 1, shadowOf(app).getUnboundServiceConnections().size());
        return first.getResult();
    }

    @Test
    public void requestReviewFlowGetsTheServicesReviewInfo() {
        ReviewInfo info = requestFromStandIn();
        assertFalse(info.isNoOp());
        // The service builds its confirmation intent for the package named in the request, so
        // finding the app's own package proves the request carried it.
        assertEquals(app.getPackageName(), shadowOf(info.getPendingIntent()).getSavedIntent().getPackage());
    }

    @Test
    public void requestReviewFlowFailsWhenNoServiceBinds() {
        // bindService then fails, and the task fails with IllegalStateException instead of staying
        // incomplete.
        shadowOf(app).declareActionUnbindable(ReviewRequester.BIND_ACTION);
        Task<ReviewInfo> task = manager.requestReviewFlow();
        idle();
        assertTrue(task.getException() instanceof IllegalStateException);
    }

    @Test
    public void launchReviewFlowCompletesWhenTheDialogReportsBack() {
        ReviewInfo info = requestFromStandIn();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // A no-op info completes at once and starts no activity.
        assertTrue(manager.launchReviewFlow(activity, new ReviewInfoImpl(info.getPendingIntent(), true)).isSuccessful());
        assertNull(shadowOf(activity).getNextStartedActivity());

        Task<Void> task = manager.launchReviewFlow(activity, info);
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(PlayCoreDialogWrapperActivity.class.getName(), started.getComponent().getClassName());
        assertTrue(started.hasExtra("window_flags"));
        // The wrapper activity launches the info's PendingIntent for a result. The task stays open
        // until that result arrives; RESULT_OK then completes it and finishes the wrapper.
        PlayCoreDialogWrapperActivity dialog =
                Robolectric.buildActivity(PlayCoreDialogWrapperActivity.class, started).setup().get();
        assertEquals(info.getPendingIntent().getIntentSender(),
                shadowOf(dialog).getLastIntentSenderRequest().intentSender);
        idle();
        assertFalse(task.isComplete());
        shadowOf(dialog).callOnActivityResult(0, Activity.RESULT_OK, null);
        idle();
        assertTrue(task.isSuccessful() && dialog.isFinishing());
    }
}
