/*
 * Native side of BrowserSortRetirement: opens the WebView's local-storage LevelDB (its default
 * bytewise key order), lists every row, erases single keys and compacts, through LevelDB's C API.
 * The handle that open returns is the leveldb_t pointer; close releases it.
 */
#include <jni.h>
#include <stdint.h>
#include <leveldb/c.h>

/* Every LevelDB failure reaches Java as an IOException with LevelDB's message, which is freed here. */
static void fail(JNIEnv *env, char *error) {
  jclass type = (*env)->FindClass(env, "java/io/IOException");
  if (type != NULL) (*env)->ThrowNew(env, type, error);
  leveldb_free(error);
}

static leveldb_t *db(jlong handle) { return (leveldb_t *) (intptr_t) handle; }

static jbyteArray bytes(JNIEnv *env, const char *data, size_t length) {
  jbyteArray array = (*env)->NewByteArray(env, (jsize) length);
  if (array != NULL) (*env)->SetByteArrayRegion(env, array, 0, (jsize) length, (const jbyte *) data);
  return array;
}

JNIEXPORT jlong JNICALL Java_de_brirolio_app_BrowserSortRetirement_open(JNIEnv *env, jclass type, jstring path) {
  const char *name = (*env)->GetStringUTFChars(env, path, NULL);
  if (name == NULL) return 0;
  leveldb_options_t *options = leveldb_options_create();
  /* The WebView's database must already be there; an empty one is never created in its place. */
  leveldb_options_set_create_if_missing(options, 0);
  char *error = NULL;
  leveldb_t *database = leveldb_open(options, name, &error);
  leveldb_options_destroy(options);
  (*env)->ReleaseStringUTFChars(env, path, name);
  if (error != NULL) {
    fail(env, error);
    return 0;
  }
  return (jlong) (intptr_t) database;
}

/* Rows alternate key and value in key order. Both passes read one snapshot, so the count taken in
   the first holds for the second. */
JNIEXPORT jobjectArray JNICALL Java_de_brirolio_app_BrowserSortRetirement_rows(JNIEnv *env, jclass type, jlong handle) {
  const leveldb_snapshot_t *snapshot = leveldb_create_snapshot(db(handle));
  leveldb_readoptions_t *options = leveldb_readoptions_create();
  leveldb_readoptions_set_snapshot(options, snapshot);
  leveldb_iterator_t *iterator = leveldb_create_iterator(db(handle), options);
  jsize count = 0;
  for (leveldb_iter_seek_to_first(iterator); leveldb_iter_valid(iterator); leveldb_iter_next(iterator)) count += 2;
  char *error = NULL;
  leveldb_iter_get_error(iterator, &error);
  jobjectArray rows = NULL;
  jclass array = error == NULL ? (*env)->FindClass(env, "[B") : NULL;
  if (array != NULL) rows = (*env)->NewObjectArray(env, count, array, NULL);
  jsize index = 0;
  if (rows != NULL) {
    for (leveldb_iter_seek_to_first(iterator); index < count && leveldb_iter_valid(iterator); leveldb_iter_next(iterator)) {
      size_t length;
      const char *data = leveldb_iter_key(iterator, &length);
      jbyteArray key = bytes(env, data, length);
      if (key == NULL) break;
      (*env)->SetObjectArrayElement(env, rows, index++, key);
      (*env)->DeleteLocalRef(env, key);
      data = leveldb_iter_value(iterator, &length);
      jbyteArray value = bytes(env, data, length);
      if (value == NULL) break;
      (*env)->SetObjectArrayElement(env, rows, index++, value);
      (*env)->DeleteLocalRef(env, value);
    }
    leveldb_iter_get_error(iterator, &error);
  }
  leveldb_iter_destroy(iterator);
  leveldb_readoptions_destroy(options);
  leveldb_release_snapshot(db(handle), snapshot);
  if (error != NULL) {
    fail(env, error);
    return NULL;
  }
  return (*env)->ExceptionCheck(env) ? NULL : rows;
}

JNIEXPORT void JNICALL Java_de_brirolio_app_BrowserSortRetirement_erase(JNIEnv *env, jclass type, jlong handle, jbyteArray key) {
  jsize length = (*env)->GetArrayLength(env, key);
  jbyte *data = (*env)->GetByteArrayElements(env, key, NULL);
  if (data == NULL) return;
  leveldb_writeoptions_t *options = leveldb_writeoptions_create();
  /* The caller reopens the database to see the erasure, so it is on disk before this returns. */
  leveldb_writeoptions_set_sync(options, 1);
  char *error = NULL;
  leveldb_delete(db(handle), options, (const char *) data, (size_t) length, &error);
  leveldb_writeoptions_destroy(options);
  (*env)->ReleaseByteArrayElements(env, key, data, JNI_ABORT);
  if (error != NULL) fail(env, error);
}

/* Compacting the whole key range rewrites the tables, so the erased value is gone from the files
   and not only hidden by a deletion marker. */
JNIEXPORT void JNICALL Java_de_brirolio_app_BrowserSortRetirement_compact(JNIEnv *env, jclass type, jlong handle) {
  leveldb_compact_range(db(handle), NULL, 0, NULL, 0);
}

JNIEXPORT void JNICALL Java_de_brirolio_app_BrowserSortRetirement_close(JNIEnv *env, jclass type, jlong handle) {
  leveldb_close(db(handle));
}
