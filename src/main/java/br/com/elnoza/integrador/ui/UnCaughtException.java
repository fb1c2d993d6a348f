/*
 * Uncaught-exception handler that opens the crash screen in a new task and then terminates the
 * process.
 */
package br.com.elnoza.integrador.ui;

import android.content.Intent;

import br.com.elnoza.integrador.IntegradorApplication;

public class UnCaughtException implements Thread.UncaughtExceptionHandler {

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        try {
            Intent crashedIntent = new Intent(IntegradorApplication.getInstance(), CustomDialogCrash.class);
            crashedIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            crashedIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            IntegradorApplication.getContext().startActivity(crashedIntent);
            // Exit follows in both branches, so a failure to start the crash screen still ends the
            // process after its stack trace is printed.
            System.exit(0);
        } catch (Throwable ignore) {
            ignore.printStackTrace();
            System.exit(0);
        }
    }
}
