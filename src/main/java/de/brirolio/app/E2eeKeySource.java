/*
 * Loads the key bytes for a key-store binding, reporting failure as a GeneralSecurityException.
 */
package de.brirolio.app;

import java.security.GeneralSecurityException;

interface E2eeKeySource {
  byte[] load(E2eeKeyStore.Binding binding) throws GeneralSecurityException;
}
