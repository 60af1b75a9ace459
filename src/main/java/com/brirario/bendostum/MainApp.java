/*
 * Application class that inherits everything from GameApplication and adds nothing.
 */
package com.brirario.bendostum;

import com.brirario.tabbycat.GameApplication;

public class MainApp extends GameApplication
{

}
