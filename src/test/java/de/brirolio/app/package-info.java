/**
 * The platform's real graphics for every test, so that all of them share one Robolectric sandbox:
 * a native library loads into one class loader only, and the app's own, cklegacydb, loads at
 * every start. The display cache decodes and re-encodes covers with it.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
package de.brirolio.app;

import org.robolectric.annotation.GraphicsMode;
