package com.google.android.gms.ads.internal.util.client;

/**
 * Stand-in for the ads SDK's version information, which no registry reachable here serves.
 * The loader only carries it to the engine, so it holds nothing.
 */
public class VersionInfoParcel
{
}
