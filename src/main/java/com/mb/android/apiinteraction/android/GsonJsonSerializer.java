package com.mb.android.apiinteraction.android;

import com.google.gson.Gson;
import com.mb.android.model.serialization.IJsonSerializer;

public class GsonJsonSerializer implements IJsonSerializer {
    private final Gson gson = new Gson();

    @Override
    public Object DeserializeFromString(String text, Class type) {
        return gson.fromJson(text, type);
    }
}
