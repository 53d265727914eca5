/*
 * Declares an abstract AppCompatActivity subclass that adds no members.
 */
package org.amnezia.awg.activity;

import androidx.appcompat.app.AppCompatActivity;

public abstract class TunnelCreatorActivity extends AppCompatActivity
{
}
