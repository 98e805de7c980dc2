/*
 * Shows the easter egg screen, which only inflates its layout and has no other behaviour.
 */
package com.apps.nervous.communism

import android.os.Bundle
import android.support.v7.app.AppCompatActivity

class EasterEgg : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_easter_egg)
    }
}
