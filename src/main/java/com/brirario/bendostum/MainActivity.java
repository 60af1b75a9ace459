/*
 * Entry activity that takes all its behaviour from GameActivity and adds nothing.
 */
package com.brirario.bendostum;

import com.brirario.tabbycat.GameActivity;

public class MainActivity extends GameActivity
{

}
