/*
 * Tests the comment list reached from an app's detail page. openComments builds the detail page,
 * waits for it to load, presses the comment button and builds the started CommentListActivity from
 * the recorded intent. publish fills in and confirms the dialog behind the first options item. The
 * tests check the requests the fake server records, that a new comment goes to the top of the
 * list, that an app without comments switches from its empty view to the list, and that blank text
 * is refused with a toast.
 */
package com.caldevex.market.client.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.ViewAnimator;
import android.widget.ViewFlipper;

import com.actionbarsherlock.internal.view.menu.MenuBuilder;
import com.caldevex.market.client.ListRows;
import com.caldevex.market.client.MarketTestBase;
import com.caldevex.market.client.R;
import com.caldevex.market.client.entity.AppInfo;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class CommentListActivityTest extends MarketTestBase {

	/** The detail page of the app, then its 评论 button; returns the comment list once its first page is in. */
	private static ListView openComments(String appId) throws Exception {
		AppInfo info = new AppInfo();
		// Only app_id is filled in; the rest of the page is waited for below rather than passed
		// in.
		info.app_id = appId;
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), AppDetailActivity.class)
				.putExtra(AppDetailActivity.KEY_APP_INFO, info);
		AppDetailActivity detail = Robolectric.buildActivity(AppDetailActivity.class, intent).setup().get();
		final ViewFlipper flipper = (ViewFlipper) detail.findViewById(R.id.va_center_area);
		// waitFor polls until the flipper reaches child 2, which this test treats as the loaded
		// page; the comment button is pressed only after that.
		waitFor(() -> flipper.getDisplayedChild() == 2);
		detail.findViewById(R.id.btn_post_comment).performClick();
		CommentListActivity activity = Robolectric.buildActivity(CommentListActivity.class,
				shadowOf(detail).getNextStartedActivity()).setup().get();
		final ViewAnimator center = (ViewAnimator) activity.findViewById(R.id.va_center_area);
		// Child 0 is left once the first page has answered. The second test reads child 2 as the
		// empty state and child 1 as the list.
		waitFor(() -> center.getDisplayedChild() != 0);
		return (ListView) activity.findViewById(R.id.lv_control);
	}

	/** Menu publish, then the dialog filled in and confirmed. */
	private static void publish(ListView list, float stars, String text) {
		CommentListActivity activity = (CommentListActivity) list.getContext();
		MenuBuilder menu = new MenuBuilder(activity);
		activity.onCreateOptionsMenu(menu);
		// Publishing is taken to be the first menu item; the dialog it opens is read back as the
		// latest AlertDialog.
		activity.onOptionsItemSelected(menu.getItem(0));
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		((RatingBar) dialog.findViewById(R.id.ratingBar)).setRating(stars);
		((EditText) dialog.findViewById(R.id.et_content)).setText(text);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Runs the work the positive button posted, such as the refusal toast, before the caller
		// asserts.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void commentsListedAndPublishedCommentWithRatingShowsAtTop() throws Exception {
		final ListView list = openComments("1002");
		// The whole query string is compared, so any change in parameter order or page size breaks
		// this check.
		assertTrue(server.getRequests().contains("command=view_comment&id=1002&pageno=1&pagesize=20"));
		assertEquals(Arrays.asList("内容：界面清爽，找文件很方便。", "内容：希望加入云盘功能。"),
				ListRows.texts(list, R.id.tv_comment_content));

		publish(list, 3.5f, "很好用");
		waitFor(() -> ListRows.texts(list, R.id.tv_comment_content).size() == 3);
		List<String> texts = ListRows.texts(list, R.id.tv_comment_content);
		assertEquals("内容：很好用", texts.get(0));
		assertEquals("名称：匿名用户", ListRows.texts(list, R.id.tv_user).get(0));
		// The comment text goes out percent-encoded. userid=0 matches the anonymous-user name
		// shown in the new top row.
		assertTrue(server.getRequests().contains("command=add_comment&id=1002&userid=0&text=%BA%DC%BA%C3%D3%C3"));
		// 3.5 stars are sent as 7
		waitFor(() -> server.getRequests().contains("command=rating&id=1002&score=7&userid=0"));
	}

	@Test
	public void commentOnAppWithoutCommentsShowsInTheList() throws Exception {
		final ListView list = openComments("1003");
		final ViewAnimator center = (ViewAnimator) ((CommentListActivity) list.getContext()).findViewById(R.id.va_center_area);
		assertEquals(2, center.getDisplayedChild());
		publish(list, 0f, "好用");
		waitFor(() -> center.getDisplayedChild() == 1
				&& ListRows.texts(list, R.id.tv_comment_content).equals(Arrays.asList("内容：好用")));
	}

	@Test
	public void emptyCommentIsRefused() throws Exception {
		ListView list = openComments("1012");
		// Whitespace-only text has to be refused like empty text, so the check must see the text
		// after trimming.
		publish(list, 4f, "  ");
		assertEquals("发表内容不能为空", ShadowToast.getTextOfLatestToast());
	}
}
