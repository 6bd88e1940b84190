/*
 * Robolectric tests for the UI bridges that MainActivity sets up: system and report-player alert
 * dialogs, engine-driven text boxes shown as popup windows, and text measuring and rendering.
 * Bridge calls take UTF-8 byte arrays and report back to Engine, whose call log the tests read for
 * textEntered, onReportPlayerPopupClosed and finishedTextRenderGeneration. Before every test the
 * static bridge instances are cleared and a new activity is launched; helpers reach the popup
 * window of a text box by reflection and drain the main looper after clicks.
 */
package com.velteno.micromachines.android.gplay.UIInterface;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Looper;
import android.text.InputFilter;
import android.text.InputType;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import com.velteno.micromachines.android.gplay.MainActivity;
import com.velteno.standin.engine.Engine;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class UIInterfaceTest
{
   private ActivityController<MainActivity> m_controller;
   private UITextBoxInterface m_boxes;

   @Before
   public void launch()
   {
      Engine.reset();
      // Each bridge keeps the first activity it meets; every test starts with a fresh one.
      for (Class<?> c : Arrays.asList(SystemMessageAlert.class, ReportPlayerAlert.class, UITextBoxInterface.class, UITextRenderingInterface.class))
      {
         ReflectionHelpers.setStaticField(c, "s_instance", null);
      }
      m_controller = Robolectric.buildActivity(MainActivity.class).setup();
      // Read after setup so it is the bridge bound to this test's activity.
      m_boxes = UITextBoxInterface.instance();
   }

   private static byte[] utf8(String s)
   {
      return s.getBytes(StandardCharsets.UTF_8);
   }

   private static void idle()
   {
      shadowOf(Looper.getMainLooper()).idle();
   }

   private static void click(AlertDialog dialog, int button)
   {
      dialog.getButton(button).performClick();
      idle();
   }

   @Test
   public void systemAlertShowsTextsAndButtonOnlyWhenAsked()
   {
      // The title decodes as UTF-8, so Ärger keeps its umlaut; true asks for the positive button
      // with the given label.
      SystemMessageAlert.instance().showSystemAlert(utf8("Ärger"), utf8("Server down"), true, utf8("OK"));
      AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
      assertTrue(dialog.isShowing());
      assertEquals("Ärger", shadowOf(dialog).getTitle().toString());
      assertEquals("Server down", shadowOf(dialog).getMessage().toString());
      assertEquals("OK", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());

      SystemMessageAlert.instance().showSystemAlert(utf8("T"), utf8("M"), false, null);
      // Without the button flag the positive button is hidden as GONE, and a null label is
      // accepted.
      assertEquals(View.GONE, ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).getVisibility());
   }

   @Test
   public void reportPlayerSubmitsChosenCategoryAndCancelSendsLastChoice()
   {
      String[] texts = { "Cheating", "Abuse", "Report player", "Submit", "Cancel" };
      // The last argument counts the categories at the front of texts; the next three strings are
      // the title, the submit label and the cancel label. With 2 here the list holds Cheating and
      // Abuse.
      ReportPlayerAlert.instance().showReportPlayerAlert(texts, 2);
      AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
      assertEquals("Report player", shadowOf(dialog).getTitle().toString());
      assertArrayEquals(new CharSequence[] { "Cheating", "Abuse" }, shadowOf(dialog).getItems());

      shadowOf(dialog).clickOnItem(1);
      click(dialog, DialogInterface.BUTTON_POSITIVE);
      // Submit reports true with the chosen index 1 and closes the dialog.
      assertArrayEquals(new Object[] { true, 1 }, Engine.last("onReportPlayerPopupClosed"));
      assertFalse(dialog.isShowing());

      ReportPlayerAlert.instance().showReportPlayerAlert(texts, 2);
      dialog = ShadowAlertDialog.getLatestAlertDialog();
      shadowOf(dialog).clickOnItem(0);
      click(dialog, DialogInterface.BUTTON_NEGATIVE);
      // Cancel reports false with the last chosen index.
      assertArrayEquals(new Object[] { false, 0 }, Engine.last("onReportPlayerPopupClosed"));

      // A new dialog starts with nothing chosen.
      ReportPlayerAlert.instance().showReportPlayerAlert(texts, 2);
      click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_NEGATIVE);
      assertArrayEquals(new Object[] { false, -1 }, Engine.last("onReportPlayerPopupClosed"));

      assertEquals(1, Engine.calls("ReportPlayerAlert.initialise").size());
      m_controller.pause().stop().destroy();
      // The bridge is initialised once at launch and destroyed once when the activity is
      // destroyed.
      assertEquals(1, Engine.calls("ReportPlayerAlert.destroy").size());
   }

   @Test
   public void reportPlayerSubmitWithoutChoiceDoesNothing()
   {
      ReportPlayerAlert.instance().showReportPlayerAlert(new String[] { "Cheating", "Report", "Submit", "Cancel" }, 1);
      AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
      // With nothing chosen, submit leaves the dialog open and reports nothing.
      click(dialog, DialogInterface.BUTTON_POSITIVE);
      assertTrue(dialog.isShowing());
      assertTrue(Engine.calls("onReportPlayerPopupClosed").isEmpty());
   }

   private EditTextPopupWindow window(long id)
   {
      // Text boxes are kept in a map keyed by their id; the window is that entry's popup.
      Map<Long, ?> instances = ReflectionHelpers.getField(m_boxes, "m_textBoxInstances");
      return ReflectionHelpers.getField(instances.get(id), "m_textBoxWindow");
   }

   private static String placement(EditTextPopupWindow window)
   {
      WindowManager.LayoutParams p = (WindowManager.LayoutParams) window.getContentView().getRootView().getLayoutParams();
      // Gives the popup's placement in pixels as x,y,width x height.
      return p.x + "," + p.y + "," + p.width + "x" + p.height;
   }

   private static int maxLength(EditText edit)
   {
      for (InputFilter filter : edit.getFilters())
      {
         if (filter instanceof InputFilter.LengthFilter) return ((InputFilter.LengthFilter) filter).getMax();
      }
      // -1 means the edit has no length filter.
      return -1;
   }

   private static void assertEntered(long pointer, String text, boolean submit)
   {
      Object[] args = Engine.last("textEntered");
      assertEquals(pointer, args[0]);
      assertEquals(text, new String((byte[]) args[1], StandardCharsets.UTF_8));
      assertEquals(submit, args[2]);
   }

   @Test
   @Config(qualifiers = "w1920dp-h1080dp-mdpi")
   public void textBoxShowsTypesSubmitsAndFollowsEngineCalls()
   {
      // The first two allocations get ids 0 and 1; the long passed in is the value textEntered
      // later reports back.
      assertEquals(0, m_boxes.allocateTextBoxInstance(111L));
      long id = m_boxes.allocateTextBoxInstance(222L);
      assertEquals(1, id);

      m_boxes.setTextBoxActive(id, utf8("Hi"), utf8("Name"), 30f, 0.25f, 0.5f, 0.5f, 0.1f, 5, 0);
      EditTextPopupWindow window = window(id);
      EditText edit = window.getTextBoxControl();
      assertTrue(window.isShowing());
      assertEquals("Hi", window.getText());
      assertEquals("Name", edit.getHint().toString());
      assertEquals(30f, edit.getTextSize(), 0.01f);
      assertEquals(Color.WHITE, edit.getCurrentTextColor());
      assertEquals(5, maxLength(edit));
      // At 1920x1080 mdpi the fractions 0.25, 0.5, 0.5 and 0.1 give x 480, y 540, width 960 and
      // height 108; the 5 becomes the length limit.
      assertEquals("480,540,960x108", placement(window));

      // An edit reports the text with submit false; the done action reports it with submit true
      // and takes focus from the window.
      edit.append("!");
      assertEntered(222L, "Hi!", false);
      m_boxes.updateTextBoxFocus(id, true);
      assertTrue(window.isFocusable());
      edit.onEditorAction(EditorInfo.IME_ACTION_DONE);
      assertEntered(222L, "Hi!", true);
      assertFalse(window.isFocusable());

      m_boxes.setTextBoxText(id, utf8("Yo"));
      m_boxes.updateTextBoxPlaceholderText(id, utf8("Nick"));
      m_boxes.setMaxCharacters(id, 8, false);
      m_boxes.updateTextBoxLayout(id, 0.5f, 0f, 0.25f, 0.1f);
      assertEquals("Yo", window.getText());
      assertEquals("Nick", edit.getHint().toString());
      assertEquals(8, maxLength(edit));
      // The new layout 0.5, 0, 0.25, 0.1 maps to x 960, y 0, width 480 and height 108 on the same
      // screen.
      assertEquals("960,0,480x108", placement(window));

      m_boxes.setTextBoxInactive(id);
      assertFalse(window.isShowing());

      m_boxes.deallocateTextBoxInstance(id);
      // After deallocation the id is unknown, so setting text leaves the old window unchanged.
      m_boxes.setTextBoxText(id, utf8("gone"));
      assertEquals("Yo", window.getText());
   }

   @Test
   public void textBoxFlagsAndLimitZero()
   {
      long id = m_boxes.allocateTextBoxInstance(1L);
      EditText edit = window(id).getTextBoxControl();
      // Flags 0 keep the box single-line and set the limit to 6.
      m_boxes.setTextBoxActive(id, utf8(""), utf8(""), 20f, 0f, 0f, 1f, 1f, 6, 0);
      assertEquals(0, edit.getInputType() & InputType.TYPE_TEXT_FLAG_MULTI_LINE);

      // Bits 1, 2 and 8 leave the box single-line; a limit of 0 or less keeps the one set.
      m_boxes.setTextBoxActive(id, utf8(""), utf8(""), 20f, 0f, 0f, 1f, 1f, 0, 1 | 2 | 8);
      assertEquals(0, edit.getInputType() & InputType.TYPE_TEXT_FLAG_MULTI_LINE);
      m_boxes.setTextBoxActive(id, utf8(""), utf8(""), 20f, 0f, 0f, 1f, 1f, -1, 4);
      assertNotEquals(0, edit.getInputType() & InputType.TYPE_TEXT_FLAG_MULTI_LINE);
      assertEquals(6, maxLength(edit));
   }

   @Test
   public void textBoxActivatedByTheGameThreadRightAfterAllocationShows() throws Exception
   {
      final long[] id = new long[1];
      // Allocation and activation run off the main thread; the window only shows once the main
      // looper runs the posted work.
      Thread game = new Thread(() -> {
         id[0] = m_boxes.allocateTextBoxInstance(5L);
         m_boxes.setTextBoxActive(id[0], utf8("Go"), utf8(""), 20f, 0f, 0f, 1f, 1f, 0, 0);
      });
      game.start();
      game.join();
      idle();
      assertTrue(window(id[0]).isShowing());
      assertEquals("Go", window(id[0]).getText());
   }

   @Test
   public void unknownTextBoxIdDoesNothing()
   {
      // Id 42 was never allocated; each call must return quietly and none may report text.
      m_boxes.setTextBoxActive(42, utf8("a"), utf8("b"), 20f, 0f, 0f, 1f, 1f, 3, 4);
      m_boxes.setTextBoxText(42, utf8("c"));
      m_boxes.setMaxCharacters(42, 2, false);
      m_boxes.updateTextBoxFocus(42, true);
      m_boxes.updateTextBoxLayout(42, 0f, 0f, 1f, 1f);
      m_boxes.setTextBoxInactive(42);
      m_boxes.deallocateTextBoxInstance(42);
      assertTrue(Engine.calls("textEntered").isEmpty());
   }

   @Test
   public void textMeasuringAndRendering() throws Exception
   {
      UITextRenderingInterface text = UITextRenderingInterface.instance();
      assertTrue(text.getStringWidth("WW") > text.getStringWidth("ii"));
      // An empty string measures 0, and the String and byte-array overloads agree.
      assertEquals(0f, text.getStringWidth(""), 0f);
      assertEquals(text.getStringWidth("WW"), text.getStringWidth(utf8("WW")), 0.0001f);
      assertTrue(text.getCharacterWidth('W') > text.getCharacterWidth('i'));

      // Two runs: "Hi" in white at size 24, then "!" in red at size 16.
      text.performTextRender(7, 64, 32, new int[] { 'H', 'i', '!' }, new int[] { 2, 1 }, new float[] { 24f, 16f },
            new int[] { 0xFFFFFFFF, 0xFFFF0000 }, new float[] { 2f, 40f }, new float[] { 24f, 24f });
      // The rendered pixels come back through finishedTextRenderGeneration after the call returns,
      // so this polls for up to five seconds, draining the main looper each round.
      long end = System.currentTimeMillis() + 5000;
      while (Engine.calls("finishedTextRenderGeneration").isEmpty() && System.currentTimeMillis() < end)
      {
         Thread.sleep(20);
         idle();
      }
      Object[] args = Engine.last("finishedTextRenderGeneration");
      // The id, width and height are echoed back with 64 x 32 x 4 = 8192 bytes, four per pixel,
      // and at least one byte is non-zero.
      assertArrayEquals(new Object[] { 7, 64, 32 }, new Object[] { args[0], args[1], args[2] });
      byte[] pixels = (byte[]) args[3];
      assertEquals(64 * 32 * 4, pixels.length);
      assertFalse(Arrays.equals(new byte[pixels.length], pixels));
   }
}
