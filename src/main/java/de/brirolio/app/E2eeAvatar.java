/*
 * Handles a request to set or delete the caller's profile picture. After the session is checked,
 * the body must contain either delete or a data URL for a WebP, PNG or JPEG image. The URL's
 * decoded bytes are checked for size and passed to the decoder, whose format must match the
 * declared MIME type. The data URL string itself is stored through the profile image store, and
 * the returned reference (null on delete) is written as avatar_image in the caller's profile row
 * within domain.perform. The decoded bytes are zeroed on every exit.
 */
package de.brirolio.app;

import java.io.IOException;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

final class E2eeAvatar {
        private final E2eeDomain domain;
        private final E2eeImages.Decoder decoder;
        private final E2eeProfileImages.Store photos;

        /**
         * The shorter constructors supply E2eeImageFormat::avatar as the decoder and
         * E2eeProfileImages.unavailable() as the photo store.
         */
        E2eeAvatar(E2eeDomain domain) { this(domain, E2eeImageFormat::avatar); }
        E2eeAvatar(E2eeDomain domain, E2eeImages.Decoder decoder) {
                this(domain, decoder, E2eeProfileImages.unavailable());
        }
        E2eeAvatar(E2eeDomain domain, E2eeImages.Decoder decoder,
                        E2eeProfileImages.Store photos) {
                this.domain = domain; this.decoder = decoder; this.photos = photos;
        }

        JSONObject change(String sessionSecret, JSONObject body) throws Exception {
                // domain.require runs before the body is read.
                domain.require(sessionSecret, false);
                // Only a Boolean TRUE selects delete, so an absent key or the string "true" means
                // an upload. The allowed key set is {delete} for a delete and {data_url} for an
                // upload.
                boolean delete = Boolean.TRUE.equals(body.opt("delete"));
                E2eeLibraryData.exact(body, delete ? Set.of("delete") : Set.of("data_url"));
                byte[] image = null;
                if (!delete) {
                        String dataUrl = E2eeJson.string(body, "data_url");
                        // Caps the raw string at 7 MiB before decoding. The decoded bytes get
                        // their own limit below.
                        if (dataUrl.length() > 7340032)
                                throw new IOException("Das Profilbild ist zu groß.");
                        int comma = dataUrl.indexOf(',');
                        // The prefix must match exactly, with lowercase type, subtype and base64
                        // marker. "data:image/gif;base64" and a missing comma are both rejected.
                        if (comma < 0 || !dataUrl.substring(0, comma)
                                        .matches("data:image/(webp|png|jpeg|jpg);base64"))
                                throw new IOException("Ungültiges Profilbild.");
                        try {
                                image = Base64.getDecoder().decode(dataUrl.substring(comma + 1));
                        } catch (IllegalArgumentException error) {
                                throw new IOException("Ungültiges Profilbild.", error);
                        }
                        // Accepts between 100 and 5242880 (5 MiB) decoded bytes.
                        if (image.length < 100 || image.length > 5242880) {
                                Arrays.fill(image, (byte) 0);
                                throw new IOException("Das Profilbild ist ungültig oder zu groß.");
                        }
                        try {
                                String format = decoder.decode(image);
                                // Dropping the 5 characters of "data:" and the 7 of ";base64"
                                // leaves the MIME type. For "data:image/jpg;base64" this gives
                                // "image/jpg", which becomes "image/jpeg", and the decoder must
                                // return that same string.
                                if (!format.equals(dataUrl.substring(5, comma - 7)
                                                .replace("image/jpg", "image/jpeg")))
                                        throw new IOException("Das Bildformat stimmt nicht "
                                                        + "mit dem Profilbild überein.");
                        } catch (Exception error) {
                                // Any decoder failure or format mismatch zeroes the bytes and
                                // rethrows the original exception unchanged.
                                Arrays.fill(image, (byte) 0);
                                throw error;
                        }
                }
                try {
                        // The store receives the original data URL, not the decoded bytes. A
                        // non-null reference it returns must pass E2eeProfileImages.reference
                        // before the profile is changed.
                        String reference = delete ? null
                                        : photos.put(E2eeJson.string(body, "data_url"));
                        if (reference != null && !E2eeProfileImages.reference(reference))
                                throw E2eeJson.invalid();
                        return domain.perform(sessionSecret, "profile_update", false,
                                        (snapshot, session, changes) -> {
                                                // Marks the profiles table as changed and overwrites
                                                // avatar_image in the session's profile fields, with
                                                // null on delete. It then returns the public profile
                                                // found by household and session id.
                                                changes.tables.add("profiles");
                                                Map<String, String> profile = E2eeHistory.fields(
                                                                session, snapshot, "profiles");
                                                profile.put("avatar_image", reference);
                                                snapshot.put("profiles", profile);
                                                return Json.object("ok", true, "profile",
                                                                E2eeProfiles.publicProfile(snapshot,
                                                                                snapshot.find("profiles",
                                                                                                List.of(snapshot.household,
                                                                                                                session.get("id")))));
                                        });
                } finally {
                        // Also covers failures in the store or in perform. For a delete, image
                        // stays null.
                        if (image != null) Arrays.fill(image, (byte) 0);
                }
        }
}
