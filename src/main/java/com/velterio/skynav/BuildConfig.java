package com.velterio.skynav;

public final class BuildConfig {
}
