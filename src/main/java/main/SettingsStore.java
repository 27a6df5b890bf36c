/*
 * Wraps the private SharedPreferences file "Sorna" with typed getters and setters; a missing key
 * reads as an empty string or false. The setters write through one shared editor and commit
 * synchronously, while saveList serialises a list with Gson and writes it asynchronously through a
 * fresh editor.
 */
package main;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import models.SoundItem;

import java.util.List;

public class SettingsStore {
    private SharedPreferences prefs;
    private SharedPreferences.Editor editor;

    public SettingsStore(Context context) //constructor
    {

        this.prefs = context.getSharedPreferences(
                "Sorna", Context.MODE_PRIVATE);
        // One editor is created here and reused by every setter and by clearPreferences.
        this.editor = prefs.edit();
        this.editor.apply();
    }

    public void setString(String key, String val) {
        this.editor.putString(key, val);
        this.editor.commit();
    }

    public String getString(String key) {
        return this.prefs.getString(key, "");
    }

    public void setBoolean(String key, Boolean val) {
        this.editor.putBoolean(key, val);
        this.editor.commit();
    }

    public boolean getBoolean(String key) {
        return this.prefs.getBoolean(key, false);
    }

    public void setInt(String key, int val) {
        this.editor.putInt(key, val);
        this.editor.commit();
    }

    public void saveList(String key, List<SoundItem> list){
        SharedPreferences.Editor editor = prefs.edit();
        Gson gson = new Gson();
        String json = gson.toJson(list);
        editor.putString(key, json);
        editor.apply();
    }

    List<SoundItem> loadList(String key){
        Gson gson = new Gson();
        // When no list was saved the string is empty, and Gson returns null for empty input rather
        // than an empty list.
        String json = prefs.getString(key, "");
        return gson.fromJson(json, new TypeToken<List<SoundItem>>() {}.getType());
    }

    public void clearPreferences(){

        // Removes every key in the "Sorna" file, including saved contact details and any lists
        // written by saveList.
        this.editor.clear().commit();

    }
}
