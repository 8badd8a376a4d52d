package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;

/** Stands in for Firestore's CollectionReference (see FirebaseFirestore): the documents of one collection. */
public class CollectionReference {
    private final FirebaseFirestore firestore;
    private final String path;

    CollectionReference(FirebaseFirestore firestore, String path) {
        this.firestore = firestore;
        this.path = path;
    }

    public Task<QuerySnapshot> get() {
        return firestore.query(path);
    }
}
