/*
 * Provides a startup hook that currently does no work.
 */
package it.torvetro.blipblip.startup;

import android.content.Context;

public class Startup
{
    public static void init(Context context)
    {
        // do nothing
    }
}
