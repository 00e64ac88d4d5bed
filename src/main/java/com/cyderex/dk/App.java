/*
 * Application subclass with no added behavior of its own.
 */
package com.cyderex.dk;

import android.app.Application;

public class App extends Application {}
