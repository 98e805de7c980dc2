package com.apps.nervous.communism

import android.content.Intent
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.view.View
import android.widget.Button

class MainActivity : AppCompatActivity() {
    // Counts clicks on the hidden button; the easter egg opens on the next click after three
    private var clicks = 0
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        findViewById<Button>(R.id.east).setOnClickListener(object: View.OnClickListener {
            override fun onClick(view: View) {
                // The fourth click opens the activity and resets clicks, so each later opening takes
                // another four clicks.
                if (clicks == 3) {
                    startActivity(Intent(this@MainActivity, EasterEgg::class.java))
                    clicks = 0
                } else {
                    clicks++
                }
            }
        })
    }
}
