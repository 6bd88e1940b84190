/*
 * Covers the Facebook wrapper as MainActivity drives it: init, login through FacebookActivity
 * screens, reuse of the cached token, permission requests, logout, graph calls and the invite
 * dialog. Each outcome is read back from Engine. Screens are answered through receiveResult, which
 * reaches the wrapper by way of MainActivity.onActivityResult. Graph answers arrive on the main
 * looper, so the tests run idle() before checking them.
 */
package com.velteno.micromachines.android.gplay;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.facebook.AccessToken;
import com.facebook.FacebookActivity;
import com.facebook.GraphRequest;
import com.facebook.HttpMethod;
import com.velteno.standin.engine.Engine;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FacebookTest
{
	private MainActivity	m_activity;
	private Facebook		m_fb;
	
	@Before
	public void setUp()
	{
		Engine.reset();
		// Any screens the launch itself started for a result are drained afterwards, so answer()
		// picks up the one the test set off.
		m_activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		while (shadowOf(m_activity).getNextStartedActivityForResult() != null);
		m_fb = Facebook.getInstance();
	}
	
	// Answers the screen the app started last, through MainActivity.onActivityResult.
	private Intent answer(int resultCode, Intent result)
	{
		// Fails unless the next started-for-result screen is FacebookActivity; the returned intent
		// lets callers check what was asked for.
		Intent screen = shadowOf(m_activity).getNextStartedActivityForResult().intent;
		assertEquals(FacebookActivity.class.getName(), screen.getComponent().getClassName());
		shadowOf(m_activity).receiveResult(screen, resultCode, result);
		return screen;
	}
	
	private void signIn(String id, String... friends)
	{
		assertTrue(m_fb.init("123", "ct", true, true));
		assertTrue(m_fb.sessionLogin());
		// The extras of this result are what later graph calls answer with: id, names, email,
		// picture URL and friend ids.
		answer(Activity.RESULT_OK, new Intent().putExtra("id", id).putExtra("name", "Ann Lee").putExtra("first_name", "Ann")
			.putExtra("email", "ann@example.com").putExtra("picture", "http://127.0.0.1/ann.png").putExtra("friends", friends));
	}
	
	private static void idle()
	{
		shadowOf(Looper.getMainLooper()).idle();
	}
	
	// Makes each graph call, runs whatever comes before the answers, then lets them arrive.
	private void callGraph(String node, String message, Runnable beforeAnswers)
	{
		// All five calls go out before any answer is delivered; beforeAnswers can change the
		// session in between, and idle() then delivers the answers.
		m_fb.retrieveUserInfo(node);
		m_fb.retrieveUserImage(node, 8, 8);
		m_fb.retrieveFriends();
		m_fb.textPost(message, "", "", "", "", "", "", "");
		m_fb.uploadImage(new int[4], 2, 2);
		beforeAnswers.run();
		idle();
	}
	
	private static void assertGraphFailed()
	{
		assertArrayEquals(new Object[] {"", "", "", ""}, Engine.last("retrieveUserInfoFinished"));
		assertArrayEquals(new Object[] {""}, Engine.last("retrieveUserImageFinished"));
		assertArrayEquals(new Object[] {false, null}, Engine.last("retrieveFriendsFinished"));
		assertArrayEquals(new Object[] {false}, Engine.last("textPostFinished"));
	}
	
	@Test
	public void initNeedsAnAppIdAndOpensNoSession()
	{
		// There is no session before login, and init does not open one; init without an app id
		// returns false.
		assertFalse(m_fb.testSessionOpen());
		assertFalse(m_fb.init(null, "ct", false, false));
		assertTrue(m_fb.init("123", "ct", false, false));
		assertFalse(m_fb.testSessionOpen());
	}
	
	@Test
	public void loginThroughSignInScreenThenFromCachedToken()
	{
		assertTrue(m_fb.init("123", "ct", false, false));
		assertTrue(m_fb.sessionLogin());
		Intent screen = answer(Activity.RESULT_OK, new Intent().putExtra("id", "42"));
		assertEquals(Arrays.asList("public_profile", "email", "user_friends"), screen.getStringArrayListExtra(FacebookActivity.EXTRA_PERMISSIONS));
		
		// The checks run twice: once after the screen login, and once after a second sessionLogin
		// that reuses the token and has to report the same session without starting a screen.
		for (int i = 0; i < 2; i++)
		{
			Object[] opened = Engine.last("sessionOpened");
			assertEquals("42", opened[0]);
			assertEquals(AccessToken.getCurrentAccessToken().getToken(), opened[1]);
			// The third argument has to be a time later than now, in milliseconds.
			assertTrue((Long) opened[2] > System.currentTimeMillis());
			assertEquals(new HashSet<>(Arrays.asList("public_profile", "email", "user_friends")), new HashSet<>(Arrays.asList((String[]) opened[3])));
			assertArrayEquals(new Object[] {true}, Engine.last("sessionLoginFinished"));
			// requestPermissionFinished is also sent once for each login.
			assertEquals(1, Engine.calls("requestPermissionFinished").size());
			assertTrue(m_fb.isLoggedIn());
			
			// The cached token opens the session again at once, with no screen.
			Engine.reset();
			assertTrue(m_fb.sessionLogin());
			assertNull(shadowOf(m_activity).getNextStartedActivityForResult());
		}
	}
	
	@Test
	public void cancelledOrFailedLoginIsNotAccepted()
	{
		assertTrue(m_fb.init("123", "ct", false, false));
		m_fb.sessionLogin();
		// A cancelled screen and a result carrying EXTRA_ERROR both end in sessionLoginFinished
		// with false, no sessionOpened and no login.
		answer(Activity.RESULT_CANCELED, null);
		m_fb.sessionLogin();
		answer(Activity.RESULT_OK, new Intent().putExtra(FacebookActivity.EXTRA_ERROR, "network down"));
		
		assertEquals(Arrays.asList(false, false), Arrays.asList(Engine.calls("sessionLoginFinished").get(0)[0], Engine.calls("sessionLoginFinished").get(1)[0]));
		assertEquals(2, Engine.calls("requestPermissionFinished").size());
		assertTrue(Engine.calls("sessionOpened").isEmpty());
		assertFalse(m_fb.isLoggedIn());
	}
	
	@Test
	public void testSessionPermissionAndLogout()
	{
		signIn("42");
		Engine.reset();
		// testSessionOpen sends sessionOpened again for the existing session, but not
		// sessionLoginFinished.
		assertTrue(m_fb.testSessionOpen());
		assertEquals("42", Engine.last("sessionOpened")[0]);
		assertNull(Engine.last("sessionLoginFinished"));
		
		// publish_actions goes through another screen, and the new permission set keeps the
		// earlier read permissions.
		assertTrue(m_fb.requestPermission("publish_actions"));
		answer(Activity.RESULT_OK, new Intent().putExtra("id", "42"));
		assertTrue(Arrays.asList((String[]) Engine.last("sessionOpened")[3]).containsAll(Arrays.asList("email", "publish_actions")));
		assertNotNull(Engine.last("requestPermissionFinished"));
		// A read permission cannot be asked for as a publish one.
		assertFalse(m_fb.requestPermission("email"));
		
		// After logout, both the login check and the session test report false.
		assertTrue(m_fb.sessionLogout());
		assertFalse(m_fb.isLoggedIn());
		assertFalse(m_fb.testSessionOpen());
	}
	
	@Test
	public void graphCallsAnswerFromTheSignedInUser() throws Exception
	{
		// Graph calls return false before any login.
		assertFalse(m_fb.retrieveUserInfo("me"));
		signIn("42", "7", "8");
		assertTrue(m_fb.retrieveUserInfo("me"));
		assertTrue(m_fb.retrieveUserImage("me", 64, 32));
		assertTrue(m_fb.retrieveFriends());
		assertTrue(m_fb.textPost("Won!", "", "http://l", "", "", "", "Play", "http://p"));
		assertTrue(m_fb.uploadImage(new int[64 * 32], 64, 32));
		// uploadImage needs width × height pixel values, so 10 values for 64 × 32 (2048) are
		// refused.
		assertFalse(m_fb.uploadImage(new int[10], 64, 32));
		// The open-graph calls return false even when logged in.
		assertFalse(m_fb.openGraphAction("a", "b", null, null, false));
		assertFalse(m_fb.uploadOpenGraphObject("a", "b", "c", "d", false, null, null));
		idle();
		
		assertArrayEquals(new Object[] {"42", "Ann Lee", "Ann", "ann@example.com"}, Engine.last("retrieveUserInfoFinished"));
		assertArrayEquals(new Object[] {"http://127.0.0.1/ann.png"}, Engine.last("retrieveUserImageFinished"));
		assertArrayEquals(new Object[] {true, new String[] {"7", "8"}}, Engine.last("retrieveFriendsFinished"));
		assertArrayEquals(new Object[] {true}, Engine.last("textPostFinished"));
		
		// The graph holds the post's non-empty fields and the staged image.
		JSONObject[] read = new JSONObject[2];
		AccessToken token = AccessToken.getCurrentAccessToken();
		// The feed and the uploaded image are read back through plain GraphRequests on the same
		// token; the upload's id is the first argument of uploadImageFinished.
		new GraphRequest(token, "me/feed", null, HttpMethod.GET, r -> read[0] = r.getJSONObject().optJSONArray("data").optJSONObject(0)).executeAsync();
		new GraphRequest(token, (String) Engine.last("uploadImageFinished")[0], null, HttpMethod.GET, r -> read[1] = r.getJSONObject()).executeAsync();
		idle();
		assertEquals("Won!", read[0].getString("message"));
		assertEquals("http://l", read[0].getString("link"));
		// Empty post fields are left out, and the action's name and link become a one-element JSON
		// array.
		assertEquals("[{\"name\":\"Play\",\"link\":\"http:\\/\\/p\"}]", read[0].getString("actions"));
		assertFalse(read[0].has("picture") || read[0].has("caption"));
		assertEquals(64, read[1].getInt("width"));
	}
	
	@Test
	public void graphErrorsReportFailure()
	{
		// No such user, no friends, nothing to post.
		signIn("43");
		callGraph("99", "", () -> {});
		assertGraphFailed();
		
		// After logout no graph call is made for the user who left.
		m_fb.sessionLogout();
		// After logout, calls return false at once, and no textPostFinished is sent even after
		// idle().
		Engine.reset();
		assertFalse(m_fb.retrieveFriends());
		assertFalse(m_fb.textPost("Hi", "", "", "", "", "", "", ""));
		assertFalse(m_fb.retrieveUserInfo("me"));
		idle();
		assertTrue(Engine.calls("textPostFinished").isEmpty());
	}
	
	@Test
	public void responsesForAnotherTokenReportFailure()
	{
		signIn("42", "7");
		// The permission request and its answer run between the calls and their answers, so the
		// answers belong to the earlier token and each has to report failure, the image upload
		// included.
		callGraph("me", "Hi", () -> {
			m_fb.requestPermission("publish_actions");
			answer(Activity.RESULT_OK, new Intent().putExtra("id", "42"));
		});
		assertGraphFailed();
		assertArrayEquals(new Object[] {""}, Engine.last("uploadImageFinished"));
	}
	
	@Test
	public void inviteEndsInInviteUIFinished()
	{
		assertTrue(m_fb.init("123", "ct", false, false));
		assertTrue(m_fb.inviteUI("Race me", "Join in"));
		// The invite screen carries the message in EXTRA_MESSAGE; an OK result gives true, while a
		// cancel or a result with EXTRA_ERROR gives false.
		assertEquals("Join in", answer(Activity.RESULT_OK, new Intent()).getStringExtra(FacebookActivity.EXTRA_MESSAGE));
		m_fb.inviteUI("Race me", "Join in");
		answer(Activity.RESULT_CANCELED, null);
		m_fb.inviteUI("Race me", "Join in");
		answer(Activity.RESULT_OK, new Intent().putExtra(FacebookActivity.EXTRA_ERROR, "failed"));
		
		List<Object[]> finished = Engine.calls("inviteUIFinished");
		assertEquals(Arrays.asList(true, false, false), Arrays.asList(finished.get(0)[0], finished.get(1)[0], finished.get(2)[0]));
	}
}
