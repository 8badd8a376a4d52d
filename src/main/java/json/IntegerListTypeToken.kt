package json

import com.google.gson.reflect.TypeToken

/**
 * The subclass keeps the generic type, so Gson can deserialize an app-lock schedule's days list.
 */
class IntegerListTypeToken : TypeToken<ArrayList<Int>>()
