package com.google.firebase.firestore;

import java.util.Map;

/** Stands in for Firestore's DocumentSnapshot (see FirebaseFirestore): one document's id and fields. */
public class DocumentSnapshot {
    /** How server timestamps not yet set read; the local document has none, so all read alike. */
    public enum ServerTimestampBehavior {
        NONE, ESTIMATE, PREVIOUS;
        public static final ServerTimestampBehavior DEFAULT = NONE;
    }

    private final String id;
    private final Map<String, Object> data;

    DocumentSnapshot(String id, Map<String, Object> data) {
        this.id = id;
        this.data = data;
    }

    public String getId() {
        return id;
    }

    public Map<String, Object> getData(ServerTimestampBehavior behavior) {
        return data;
    }
}
