/*
 * Robolectric tests of the app's wiring, run without a device. The tests check that a button in
 * the main screen opens the easter egg, and that the widget receiver only registers its click
 * intent on an update broadcast. They also check that presses toggle a media player and the widget
 * icon. Helpers send broadcasts to RedButton, idle the main looper so they are delivered, and read
 * the widget's views by reflection.
 */
package com.apps.nervous.communism

import android.app.PendingIntent
import android.appwidget.AppWidgetManager.*
import android.content.Intent
import android.os.Looper
import android.widget.*
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.*

@RunWith(RobolectricTestRunner::class)
class AppTest {
    private val context = RuntimeEnvironment.getApplication()
    private val looper = shadowOf(Looper.getMainLooper())

    // JUnit makes a new instance per test, so this resets RedButton's shared player state before
    // each one. Every media source reports a 1000 ms duration and zero preparation delay.
    init {
        RedButton.mediaPlayer = null
        RedButton.isPlaying = false
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(1000, 0) }
    }

    @Test
    fun everyFourthClickOpensEasterEgg() {
        val launch = context.packageManager.getLaunchIntentForPackage(context.packageName)
        val main = Robolectric.buildActivity(MainActivity::class.java, launch).setup().get()
        var started: Intent? = null
        repeat(8) {
            main.findViewById<Button>(R.id.east)!!.performClick()
            started = shadowOf(main).nextStartedActivity
            // Indices 3 and 7 are the 4th and 8th clicks, and only these must start EasterEgg.
            assertEquals(it % 4 == 3, started?.component?.className == EasterEgg::class.java.name)
        }
        // Builds the last started EasterEgg intent to check that the activity itself can be
        // created.
        Robolectric.buildActivity(EasterEgg::class.java, started).setup()
    }

    @Test
    fun placedWidgetRegistersItsClickAndIgnoresOtherActions() {
        send("other")
        assertNull(RedButton.mediaPlayer)
        assertNull(click())
        send(ACTION_APPWIDGET_UPDATE)
        assertNotNull(click())
    }

    @Test
    fun pressPlaysHymnUntilSecondPressOrTrackEnd() {
        send(ACTION_APPWIDGET_UPDATE)
        val player = press()!!
        assertTrue(player.isPlaying)
        assertEquals(context.getString(R.string.toast_on), ShadowToast.getTextOfLatestToast())
        assertEquals(R.mipmap.ic_widget_stache_round, icon())
        press()
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).state)
        assertEquals(R.mipmap.ic_widget_round, icon())
        press()
        // The third press starts the 1000 ms track, so idling 2 seconds lets it finish and
        // restores the plain icon.
        looper.idleFor(java.time.Duration.ofSeconds(2))
        assertEquals(R.mipmap.ic_widget_round, icon())
        assertTrue(press()!!.isPlaying)
    }

    private fun intent(action: String) = Intent(context, RedButton::class.java).setAction(action)

    private fun send(action: String) {
        context.sendBroadcast(intent(action).putExtra(EXTRA_APPWIDGET_IDS, intArrayOf(1)))
        looper.idle()
    }

    // FLAG_NO_CREATE returns null unless a matching broadcast was already registered, so the test
    // can see whether the click exists without creating it.
    private fun click() = PendingIntent.getBroadcast(context, 0, intent(RedButton.SYNC_CLICKED), PendingIntent.FLAG_NO_CREATE)

    private fun press() = click()!!.send().let { looper.idle(); RedButton.mediaPlayer }

    private fun icon(): Int {
        val widget = shadowOf(context).registeredReceivers.first { it.broadcastReceiver is RedButton }.broadcastReceiver
        // Reads RedButton's private remoteViews field to inspect what the widget last showed.
        val views = RedButton::class.java.getDeclaredField("remoteViews").apply { isAccessible = true }.get(widget)
        val image = (views as RemoteViews).apply(context, FrameLayout(context)) as ImageView
        assertTrue(image.hasOnClickListeners())
        // Returns the resource the shown drawable came from, for comparison with the mipmap ids.
        return shadowOf(image.drawable).createdFromResId
    }
}
