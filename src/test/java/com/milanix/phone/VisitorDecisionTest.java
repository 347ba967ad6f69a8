/*
 * Exercises the visitor card and the background receiver that decide a visit. The card shows the
 * push extras, halts the ring as soon as a decision is made, posts it on a worker thread and
 * closes once the servers accept it. Refusals bring the buttons back, and a late reply for an
 * earlier visit leaves the next visitor's card open. A decision is signed by the session cookie
 * or, with none, by the device's registered token.
 */
package com.milanix.phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.Button;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import phone.SocietyServers;

public class VisitorDecisionTest extends AppTest {

    /**
     * Extras come as alternating keys and values; the activity is taken through create, start and
     * resume.
     */
    private ActivityController<IncomingVisitorActivity> card(String... extras) {
        Intent intent = new Intent(app, IncomingVisitorActivity.class);
        for (int i = 0; i < extras.length; i += 2) intent.putExtra(extras[i], extras[i + 1]);
        return Robolectric.buildActivity(IncomingVisitorActivity.class, intent).setup();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Checks that the next recorded service stop is the visitor ring.
     */
    private void assertRingHalted() {
        assertEquals(VisitorRingService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void cardShowsTheVisitAndApprovesWithTheSession() throws Exception {
        signIn("s-card");
        IncomingVisitorActivity activity = card("visitId", "v-card", "visitorName", "asha", "societyName", "Lotus CHS",
                "flatCode", "B-402", "kind", "delivery", "purpose", "Parcel").get();
        assertEquals("asha", text(activity, R.id.visitorName));
        // The avatar is the name's first letter in upper case: asha gives A.
        assertEquals("A", text(activity, R.id.avatar));
        assertEquals("Lotus CHS", text(activity, R.id.societyName));
        assertEquals("B-402", text(activity, R.id.flatCode));
        assertEquals("delivery", text(activity, R.id.kind));
        assertEquals("Parcel", text(activity, R.id.purpose));
        // The waiting line is built from the kind with its first letter raised: delivery gives
        // Delivery.
        assertEquals("Delivery is waiting at the gate for approval", text(activity, R.id.waitingCopy));

        // The ring is halted on the tap itself, before the post returns.
        activity.findViewById(R.id.approve).performClick();
        assertRingHalted();
        waitFor(activity::isFinishing);
        assertEquals("approve", SocietyServers.visits.get("v-card"));
    }

    @Test
    public void notificationDecisionPostsOnceByDeviceWithoutSession() throws Exception {
        registerDevice("token-visit-0123456789abcdef");
        // A decision extra, as the notification's buttons send, makes the card decide on create
        // with no tap.
        ActivityController<IncomingVisitorActivity> controller = card("visitId", "v-notice", "decision", "deny");
        assertRingHalted();
        waitFor(controller.get()::isFinishing);
        assertEquals("deny", SocietyServers.visits.get("v-notice"));

        // A rotation does not replay the decision: the buttons stay as bound.
        Button deny = controller.recreate().get().findViewById(R.id.deny);
        assertTrue(deny.isEnabled());
        assertEquals("Deny", deny.getText().toString());
    }

    @Test
    public void refusedDecisionBringsTheButtonsBack() throws Exception {
        // Remembers a token the servers do not know, with no session signed in, so the post is
        // refused.
        FcmRegistrar.remember("token-unknown-0123456789abcdef");
        IncomingVisitorActivity activity = card("visitId", "v-refused").get();
        Button deny = activity.findViewById(R.id.deny);
        Button approve = activity.findViewById(R.id.approve);
        approve.performClick();
        // While posting, the pressed button is disabled and shows a progress label.
        assertEquals("Allowing…", approve.getText().toString());
        waitFor(approve::isEnabled);
        assertTrue(deny.isEnabled());
        assertEquals("Deny", deny.getText().toString());
        assertEquals("Approve", approve.getText().toString());
        // A toast names the action that failed, so it can be tried again.
        assertEquals("Could not reach the society. Try Approve again.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void lateAnswerForAnEarlierVisitLeavesTheNextVisitorsCard() throws Exception {
        signIn("s-late");
        ActivityController<IncomingVisitorActivity> controller = card("visitId", "v-first");
        IncomingVisitorActivity activity = controller.get();
        activity.findViewById(R.id.approve).performClick();
        // The next visitor's ring brings the same screen back while the first decision still posts.
        controller.newIntent(new Intent(app, IncomingVisitorActivity.class).putExtra("visitId", "v-next"));
        // Waits for the first decision to reach the servers, then for its worker thread to end and
        // its result to run on the main looper.
        waitFor(() -> SocietyServers.visits.containsKey("v-first"));
        join("milanix-visit-decide");
        shadowOf(Looper.getMainLooper()).idle();
        // The late success belongs to v-first, so the card now showing v-next stays open with
        // fresh buttons.
        assertFalse(activity.isFinishing());
        Button approve = activity.findViewById(R.id.approve);
        assertEquals("Approve", approve.getText().toString());
        approve.performClick();
        waitFor(activity::isFinishing);
        assertEquals("approve", SocietyServers.visits.get("v-next"));
    }

    @Test
    public void visitWithoutIdClosesWithoutPosting() {
        // Without a visitId there is nothing to post: Deny closes the card at once, with no wait.
        IncomingVisitorActivity activity = card("visitorName", "Ravi").get();
        activity.findViewById(R.id.deny).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void broadcastDecidesInTheBackground() throws Exception {
        signIn("s-broadcast");
        // Each case pairs a receiver action with its visit and the decision the servers should
        // record.
        String[][] cases = {{VisitorActionReceiver.APPROVE, "v-approve", "approve"}, {VisitorActionReceiver.DENY, "v-deny", "deny"}};
        for (String[] c : cases) {
            // setPackage limits the broadcast to the app's own receivers.
            app.sendBroadcast(new Intent(c[0]).setPackage(app.getPackageName()).putExtra("visitId", c[1]));
            waitFor(() -> c[2].equals(SocietyServers.visits.get(c[1])));
            assertRingHalted();
        }
        // An approve with no visitId posts nothing but still halts the ring.
        app.sendBroadcast(new Intent(VisitorActionReceiver.APPROVE).setPackage(app.getPackageName()));
        shadowOf(Looper.getMainLooper()).idle();
        assertRingHalted();
    }
}
