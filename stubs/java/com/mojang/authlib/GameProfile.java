// Stand-in for Mojang's authlib GameProfile: the local player's id and name.
package com.mojang.authlib;

import java.util.UUID;

public record GameProfile(UUID id, String name) {}
