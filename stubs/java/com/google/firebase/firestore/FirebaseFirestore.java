package com.google.firebase.firestore;

import android.content.Context;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.ralsavo.sd3prj.premium.R;
import com.ralsavo.sd3prj.security.LCApplication;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Stands in for Cloud Firestore (com.google.firebase:firebase-firestore), which is not served here:
 * only the members the app calls. The database is the local document res/raw/firestore.json:
 * {collection: {document id: {field: value}}}. Reads run on a background thread, as Firestore's do,
 * and their tasks complete like Firestore's.
 */
public class FirebaseFirestore {
    private static FirebaseFirestore instance;
    private static final ExecutorService executor = Executors.newSingleThreadExecutor(r -> {
        Thread thread = new Thread(r, "Firestore");
        thread.setDaemon(true);
        return thread;
    });

    private final Context context;
    private volatile boolean terminated;

    private FirebaseFirestore(Context context) {
        this.context = context;
    }

    public static synchronized FirebaseFirestore getInstance() {
        if (instance == null) instance = new FirebaseFirestore(LCApplication.instance);
        return instance;
    }

    public CollectionReference collection(String path) {
        return new CollectionReference(this, path);
    }

    /** After this the instance answers no more; getInstance() gives a new one. */
    public Task<Void> terminate() {
        synchronized (FirebaseFirestore.class) {
            terminated = true;
            if (instance == this) instance = null;
        }
        return Tasks.forResult(null);
    }

    Task<QuerySnapshot> query(String path) {
        if (terminated) throw new IllegalStateException("The client has already been terminated");
        return Tasks.call(executor, () -> {
            List<QueryDocumentSnapshot> documents = new ArrayList<>();
            JSONObject collection = read().optJSONObject(path);
            if (collection != null) {
                for (Iterator<String> ids = collection.keys(); ids.hasNext(); ) {
                    String id = ids.next();
                    documents.add(new QueryDocumentSnapshot(id, map(collection.getJSONObject(id))));
                }
            }
            return new QuerySnapshot(documents);
        });
    }

    private JSONObject read() throws Exception {
        try (InputStream input = context.getResources().openRawResource(R.raw.firestore)) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int count; (count = input.read(buffer)) > 0; ) bytes.write(buffer, 0, count);
            return new JSONObject(new String(bytes.toByteArray(), StandardCharsets.UTF_8));
        }
    }

    private static Object value(Object json) throws Exception {
        if (json instanceof JSONObject) return map((JSONObject) json);
        if (json instanceof JSONArray) {
            JSONArray array = (JSONArray) json;
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) list.add(value(array.get(i)));
            return list;
        }
        return json == JSONObject.NULL ? null : json;
    }

    private static Map<String, Object> map(JSONObject json) throws Exception {
        Map<String, Object> map = new LinkedHashMap<>();
        for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
            String key = keys.next();
            map.put(key, value(json.get(key)));
        }
        return map;
    }
}
