// Small stand-in for the library emoji-ios (com.vanniktech.emoji.ios), whose served build needs the
// old support library; written for this project, with only the members the app calls. It hands on
// to the served emoji-google provider.
package com.vanniktech.emoji.ios;

import com.vanniktech.emoji.EmojiProvider;
import com.vanniktech.emoji.emoji.EmojiCategory;
import com.vanniktech.emoji.google.GoogleEmojiProvider;

/**
 * The emoji set installed at start-up: emoji-google's categories.
 */
public class IosEmojiProvider implements EmojiProvider {
    private final EmojiProvider provider = new GoogleEmojiProvider();

    @Override
    public EmojiCategory[] getCategories() {
        return provider.getCategories();
    }
}
