/*
 * Keeps a pausedUntil value, 0 until set, for an AMApiInterface.ActionCompleteCommand whose
 * subclasses supply the rest.
 */
package com.oblafen.airmenuprint;

public abstract class PauseStatusCommand implements AMApiInterface.ActionCompleteCommand
{
    private long pausedUntil = 0;

    public long getPausedUntil()
    {
        return pausedUntil;
    }

    public void setPausedUntil(long pausedUntil)
    {
        this.pausedUntil = pausedUntil;
    }
}
