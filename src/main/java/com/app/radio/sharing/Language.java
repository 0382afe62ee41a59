package com.app.radio.sharing;

/**
 * One selectable country: ISO code (lower-cased it names the flag drawable), English name,
 * native name and the path stored as the chosen country.
 */
public class Language {
    /**
     * Public and mutable; LanguageHelper's shared list hands out these same objects to every
     * caller.
     */
    public String code;
    public String name;
    public String nativeName;
    public String path;

    public Language(String code, String name, String nativeName, String path) {
        this.code = code;
        this.name = name;
        this.nativeName = nativeName;
        this.path = path;
    }
}
