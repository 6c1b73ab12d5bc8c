package de.brirolio.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import org.junit.Test;

public class SmbPathTest {
  @Test
  public void readsUncAndSmbUrlsIntoOneShareKey() {
    SmbPath unc = SmbPath.parse(" \\\\NAS\\Filme\\\\Serien\\A\\ ");
    assertEquals("Filme", unc.share);
    assertEquals("Serien\\A", unc.path);
    assertEquals("\\\\NAS\\Filme\\Serien\\A", unc.unc());
    // All folders of a share use its credentials, whatever the spelling.
    assertEquals("nas:445/filme", unc.key());
    assertEquals(unc.key(), SmbPath.parse("smb://nas/FILME").key());
    // Off the default port the location stays a URL, which reads back to the same place.
    SmbPath other = SmbPath.parse("smb://nas:4445/Filme/My Films");
    assertEquals("smb://nas:4445/Filme/My%20Films", other.unc());
    assertEquals("My Films", SmbPath.parse(other.unc()).path);
    assertEquals("Serien\\A\\S01\\E01.mkv", unc.child("S01/E01.mkv").path);
  }

  @Test
  public void refusesCredentialsTraversalAndMissingParts() {
    assertEquals("Zugangsdaten separat eingeben.", assertThrows(IllegalArgumentException.class,
        () -> SmbPath.parse("smb://user:geheim@nas/Filme")).getMessage());
    assertEquals("Ungültiger Ordnerpfad.", assertThrows(IllegalArgumentException.class,
        () -> SmbPath.parse("\\\\nas\\Filme\\..\\Privat")).getMessage());
    assertEquals("Die Freigabe fehlt.", assertThrows(IllegalArgumentException.class,
        () -> SmbPath.parse("\\\\nas\\")).getMessage());
    assertThrows(IllegalArgumentException.class, () -> SmbPath.parse("nas"));
    SmbPath films = SmbPath.parse("\\\\nas\\Filme");
    assertEquals("Ungültiger Dateipfad.", assertThrows(IllegalArgumentException.class,
        () -> films.child("A/../../Privat")).getMessage());
    assertThrows(IllegalArgumentException.class, () -> films.child("\\Privat"));
  }
}
