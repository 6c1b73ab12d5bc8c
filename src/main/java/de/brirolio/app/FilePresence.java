package de.brirolio.app;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/** Checks whether a relative file path is missing below a directory, matching names case-insensitively. */
final class FilePresence {
  @FunctionalInterface interface Directory { List<String> names(String parent) throws Exception; }

  static final class Snapshot {
    private final Directory directory; private final Map<String,Map<String,String>> directories = new HashMap<>();
    Snapshot(Directory directory){this.directory=directory;}
    private Map<String,String> refresh(String parent) throws Exception {
      // Names are matched case-insensitively; the first returned spelling of a name is kept.
      Map<String,String> names=new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
      for(String name:directory.names(parent)) names.putIfAbsent(name,name);
      directories.put(parent,names); return names;
    }
    private Map<String,String> names(String parent) throws Exception {
      Map<String,String> names=directories.get(parent);
      if(names==null) return refresh(parent);
      return names;
    }
    boolean missing(String libraryParent,String relative) throws Exception {
      // Backslashes count as separators. The -1 limit keeps empty components, so "a/" and "a//b"
      // are rejected below.
      String[] components = relative.replace('\\','/').split("/", -1);
      for(String component : components) {
        // Components ".", "..", any colon or a NUL character are rejected, so the walk cannot
        // leave the library parent.
        if(component.isEmpty() || component.equals(".") || component.equals("..") || component.contains(":") || component.indexOf(0) >= 0)
          throw new IOException("Ungültiger Dateipfad.");
      }
      String parent = libraryParent;
      for(String component : components) {
        // A cached listing is tried first; a miss gets one fresh listing before the name counts as absent.
        String child = names(parent).get(component);
        if(child == null) child = refresh(parent).get(component);
        if(child == null) {
          // On a miss the listing of the library parent is refreshed as well.
          refresh(libraryParent);
          return true;
        }
        // Joined with backslashes using the listed spelling. An empty library parent makes the
        // first component the path itself.
        parent = parent.isEmpty() ? child : parent + "\\" + child;
      }
      return false;
    }
  }

  /**
   * Each call uses a new Snapshot, so no listings are shared between calls.
   */
  static boolean missing(String library,String relative,Directory directory) throws Exception {
    return new Snapshot(directory).missing(library,relative);
  }
}
