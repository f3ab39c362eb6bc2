package com.example.returnbydeath;

/**
 * Per-player stress and sanity values attached to the player object.
 */
public interface PlayerStressData {
    double returnByDeath$getStress();

    void returnByDeath$setStress(double stress);

    double returnByDeath$getSanity();

    void returnByDeath$setSanity(double sanity);

    /**
     * Returns whether a cast fits within maxCasts inside the rolling window ending at nowMillis.
     */
    boolean returnByDeath$tryRecordLanguagePressureCast(long nowMillis, long windowMillis, int maxCasts);
}
