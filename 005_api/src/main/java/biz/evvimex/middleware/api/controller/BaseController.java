package biz.evvimex.middleware.api.controller;

import com.google.gson.Gson;

/**
 * pretty much the most fundamental layer - usually something that's needed before anything else.<br/>
 * This is the home of your JSON serializer.
 **/
public abstract class BaseController
{
    public <T>T DeserializeJSON(String s, Class<T> clazz)
    {
        // A new Gson is built on every call, so no serializer state is shared between threads. A
        // null or empty input yields null, not an exception.
        return new Gson().fromJson(s, clazz);
    }

    public static String SerializeJSON(Object o)
    {
        return new Gson().toJson(o);
    }
}
