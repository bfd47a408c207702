// Stand-in of authlib's profile property; not the real authlib.
package com.mojang.authlib.properties;

public record Property(String name, String value, String signature) {
}
