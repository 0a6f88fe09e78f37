/*
 * Supplies the Android Context the initializer builds the database with.
 */
package com.sylatix.mpsdk.implementation;

import android.content.Context;

interface ContextProvider {
    Context getContext();
}
