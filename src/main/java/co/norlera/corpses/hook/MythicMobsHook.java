/*
 * Reaches MythicMobs only through reflection. The constructor runs enable once: it finds the
 * plugin, an instance object, an API helper and a mob manager by trying lists of method names, and
 * caches the Method handles it finds. The hook counts as available only if some
 * entity-to-active-mob lookup was found, and both public helpers return null or empty otherwise.
 * getMobInfo maps an entity to an active mob, then to its type, then to names. At each step it
 * falls back further, to metadata, scoreboard tags and finally the Bukkit entity type name. The
 * name accessors are cached in fields shared across calls and looked up again when the target
 * class changes.
 */
package co.norlera.corpses.hook;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.entity.Entity;
import org.bukkit.entity.LivingEntity;
import org.bukkit.metadata.MetadataValue;
import org.bukkit.plugin.Plugin;

/**
 * MythicMobs soft-hook using reflection.
 *
 * Highlights: - Enables the hook if the MythicMobs plugin is present and a
 * usable API is found. - Provides `getMobInfo(LivingEntity)` and
 * `listMobInternalNames()` helpers.
 *
 * Note: Reflection failures are ignored and the helpers return null/empty.
 */
public final class MythicMobsHook {

	private final Logger logger;
	/**
	 * Set only by enable, which runs once in the constructor, so a MythicMobs plugin enabled after
	 * this hook is built is not picked up.
	 */
	private boolean available = false;

	/**
	 * Holds the object returned by the static accessor if one was found, otherwise the plugin
	 * instance itself.
	 */
	private Object mythicBukkit;
	private Object apiHelper;
	private Object mobManager;

	private Method isMythicMobMethod;
	private Method getMythicMobInstanceMethod;
	private Method getActiveMobByEntityMethod;
	private Method getActiveMobByUuidMethod;
	/**
	 * Resolved lazily by resolveActiveMobType rather than in enable.
	 */
	private Method getTypeMethod;
	private Method getInternalNameMethod;
	private Method getDisplayNameMethod;
	private Method getMobTypesMethod;

	public MythicMobsHook(Logger logger) {
		this.logger = logger;
		enable();
	}

	public boolean isAvailable() {
		return available;
	}

	public MythicMobInfo getMobInfo(LivingEntity entity) {
		if (!available || entity == null)
			return null;
		Object activeMob = resolveActiveMob(entity);
		if (activeMob == null) {
			// When the entity has no active mob but carries a MythicMobs tag or metadata, the
			// guessed id is used as both names.
			String guessed = guessMythicId(entity);
			if (guessed != null && !guessed.isBlank()) {
				return new MythicMobInfo(guessed, guessed);
			}
			return null;
		}
		Object type = resolveActiveMobType(activeMob);
		String internalName = null;
		if (type != null) {
			// Refreshes the cached name accessors for this type's class before they are invoked.
			ensureTypeMethods(type);
			internalName = invokeString(getInternalNameMethod, type);
			// invokeString yields null on any failure, and tryGetInternalName then tries several
			// accessor names in turn.
			if (isBlank(internalName)) internalName = tryGetInternalName(type);
		}
		if (isBlank(internalName)) {
			// Try the active mob object itself.
			internalName = tryGetInternalName(activeMob);
		}
		if (isBlank(internalName)) {
			// Fall back to metadata / scoreboard tag detection.
			internalName = guessMythicId(entity);
		}
		if (isBlank(internalName)) {
			// Absolute fallback
			internalName = entity.getType().name();
		}

		String displayName = null;
		if (type != null) {
			ensureTypeMethods(type);
			displayName = invokeString(getDisplayNameMethod, type);
			if (isBlank(displayName)) displayName = tryGetDisplayName(type);
		}
		if (isBlank(displayName)) {
			// Because internalName is non-blank by now, both fields of the returned info are
			// non-blank.
			displayName = internalName;
		}
		return new MythicMobInfo(internalName, displayName);
	}

	public List<String> listMobInternalNames() {
		if (!available || mobManager == null)
			return Collections.emptyList();
		try {
			// The accessor is cached once found; if none of the names exist, the lookup is
			// repeated on every call.
			if (getMobTypesMethod == null) {
				// Try a few method names
				getMobTypesMethod = findNoArg(mobManager.getClass(), "getMobTypes", "getMobTypeNames",
						"getAllMobTypes");
				if (getMobTypesMethod == null)
					return Collections.emptyList();
			}
			Object typesObj = getMobTypesMethod.invoke(mobManager);
			if (typesObj == null)
				return Collections.emptyList();

			Collection<?> types;
			// For a map, only the values are read and the keys are ignored.
			if (typesObj instanceof Map<?, ?> map) {
				types = map.values();
			} else if (typesObj instanceof Collection<?> col) {
				types = col;
			} else {
				return Collections.emptyList();
			}

			// The set removes exact duplicates, and the list is then sorted case-insensitively, so
			// "zombieKing" and "Archer" come out as Archer, zombieKing, while "Boss" and "boss"
			// are both kept.
			Set<String> out = new HashSet<>();
			for (Object t : types) {
				if (t == null)
					continue;

				// Prefer a dedicated internal-name accessor when available.
				String id = tryGetInternalName(t);
				if (isBlank(id)) {
					Method m = findNoArg(t.getClass(), "getInternalName", "getName");
					id = invokeString(m, t);
				}

				if (!isBlank(id))
					out.add(id);
			}

			List<String> list = new ArrayList<>(out);
			Collections.sort(list, String.CASE_INSENSITIVE_ORDER);
			return list;
		} catch (Throwable t) {
			// Logged at FINE, below the INFO level used by the enable messages.
			logger.log(Level.FINE, "[DeadBody] MythicMobsHook listMobInternalNames failed", t);
			return Collections.emptyList();
		}
	}

	private void enable() {
		try {
			// Presence and enabled state are checked only at this moment.
			Plugin mm = Bukkit.getPluginManager().getPlugin("MythicMobs");
			if (mm == null || !mm.isEnabled()) {
				available = false;
				return;
			}

			// Try io.lumine.mythic.bukkit.MythicBukkit -> inst()
			try {
				Class<?> mythicBukkitClass = Class.forName("io.lumine.mythic.bukkit.MythicBukkit");
				// Uses the first of these names that exists and invokes it statically.
				Method inst = findNoArg(mythicBukkitClass, "inst", "insts", "getInstance", "get");
				if (inst != null) {
					mythicBukkit = inst.invoke(null);
				}
			} catch (ClassNotFoundException ignored) {
				// not the MythicBukkit API package - try fallback below
			}

			// If we couldn't obtain inst, fall back to the plugin instance
			if (mythicBukkit == null) {
				mythicBukkit = mm;
			}

			// Try get API helper
			apiHelper = invokeNoArg(mythicBukkit, "getAPIHelper", "getApiHelper", "getAPI");
			// invokeNoArg returns the result of the first name that exists, even if that result is
			// null, and returns null when none of the names exist.
			mobManager = invokeNoArg(mythicBukkit, "getMobManager", "getMobMan", "getMobRegistry");

			// Method discovery helpers (best-effort)
			if (apiHelper != null) {
				// The Entity overload is preferred; for the String overload, resolveActiveMob
				// passes the entity type name.
				isMythicMobMethod = findMethod(apiHelper.getClass(), "isMythicMob", Entity.class);
				if (isMythicMobMethod == null) {
					isMythicMobMethod = findMethod(apiHelper.getClass(), "isMythicMob", String.class);
				}
				getMythicMobInstanceMethod = findMethod(apiHelper.getClass(), "getMythicMobInstance", Entity.class);
				if (getMythicMobInstanceMethod == null) {
					getMythicMobInstanceMethod = findMethod(apiHelper.getClass(), "getActiveMob", Entity.class);
				}
			}

			if (mobManager != null) {
				// Find getActiveMob overloads (by entity and by UUID).
				discoverActiveMobMethods(mobManager);
			}

			// Consider available if we have at least entity-aware methods available.
			available = (apiHelper != null && (isMythicMobMethod != null || getMythicMobInstanceMethod != null))
					|| (mobManager != null && (getActiveMobByEntityMethod != null || getActiveMobByUuidMethod != null));

			if (available) {
				logger.log(Level.INFO, "[DeadBody] MythicMobs detected; hook enabled");
			} else {
				logger.log(Level.INFO, "[DeadBody] MythicMobs detected but no compatible API surface found; hook disabled");
			}
		} catch (Throwable t) {
			available = false;
			logger.log(Level.INFO, "[DeadBody] MythicMobs hook disabled (reflection init failed)", t);
		}
	}

	/**
	 * Scans public methods named getActiveMob that take one parameter; if several fit the same
	 * kind, the last one returned by getMethods wins, and getMethods gives no fixed order.
	 */
	private void discoverActiveMobMethods(Object mobManagerObj) {
		try {
			Method byEntity = null;
			Method byUuid = null;
			for (Method m : mobManagerObj.getClass().getMethods()) {
				if (!"getActiveMob".equals(m.getName()))
					continue;
				if (m.getParameterCount() != 1)
					continue;
				Class<?> p = m.getParameterTypes()[0];
				if (Entity.class.isAssignableFrom(p)) {
					byEntity = m;
				} else if (UUID.class.isAssignableFrom(p)) {
					byUuid = m;
				}
			}
			// Assigned only after the loop finishes, so a failure partway through leaves both
			// fields unchanged.
			getActiveMobByEntityMethod = byEntity;
			getActiveMobByUuidMethod = byUuid;
		} catch (Throwable ignored) {
		}
	}

	private Object resolveActiveMob(LivingEntity entity) {
		Object activeMob = null;

		// 1) APIHelper entity-aware lookup
		try {
			if (apiHelper != null) {
				// Defaults to true, so a missing isMythicMob method or a non-Boolean result does
				// not block the instance lookup.
				boolean isMythic = true;
				if (isMythicMobMethod != null) {
					Object res;
					// An exact class comparison, which tells the Entity overload from the String
					// one chosen in enable.
					if (isMythicMobMethod.getParameterTypes()[0] == Entity.class) {
						res = isMythicMobMethod.invoke(apiHelper, entity);
					} else {
						// String fallback; use entity type name
						res = isMythicMobMethod.invoke(apiHelper, entity.getType().name());
					}
					if (res instanceof Boolean)
						isMythic = (Boolean) res;
				}
				if (isMythic && getMythicMobInstanceMethod != null) {
					activeMob = unwrapOptional(getMythicMobInstanceMethod.invoke(apiHelper, entity));
				}
			}
		} catch (Throwable ignored) {
		}

		// 2) MobManager entity-aware lookups
		try {
			// The mob manager is consulted only when the helper step gave no mob, which includes
			// the case where it threw, since that step is caught separately.
			if (activeMob == null && mobManager != null) {
				if (getActiveMobByEntityMethod != null) {
					// A failing entity lookup still leaves the UUID lookup to try.
					try {
						activeMob = unwrapOptional(getActiveMobByEntityMethod.invoke(mobManager, entity));
					} catch (Throwable ignored) {
					}
				}
				if (activeMob == null && getActiveMobByUuidMethod != null) {
					activeMob = unwrapOptional(getActiveMobByUuidMethod.invoke(mobManager, entity.getUniqueId()));
				}
			}
		} catch (Throwable ignored) {
		}

		return activeMob;
	}

    private Object resolveActiveMobType(Object activeMob) {
        try {
            if (activeMob == null) return null;

            // Re-resolve the cached accessor when the active mob class differs.
            if (getTypeMethod == null || getTypeMethod.getDeclaringClass() != activeMob.getClass()) {
                // The cache is checked against the method's declaring class, so an accessor
                // inherited from a superclass never matches and is looked up again on every call.
                getTypeMethod = findNoArg(activeMob.getClass(), "getType", "getMobType", "getMythicMob");
            }
            if (getTypeMethod == null) return null;

            // The result may be an Optional or an Optional-like wrapper, which is unwrapped below.
            Object type = getTypeMethod.invoke(activeMob);

            // unwrap Optional if needed
            return unwrapOptional(type);
        } catch (Throwable ignored) {
            return null;
        }
    }

	private void ensureTypeMethods(Object type) {
		if (type == null) return;
		try {
			Class<?> c = type.getClass();
			// The same declaring-class check applies, so inherited accessors are found again on
			// each call.
			if (getInternalNameMethod == null || getInternalNameMethod.getDeclaringClass() != c) {
				getInternalNameMethod = findNoArg(c, "getInternalName", "getInternalNameAsString", "getName",
						"getMobName");
			}
			if (getDisplayNameMethod == null || getDisplayNameMethod.getDeclaringClass() != c) {
				// getName appears in both lists, so the display name can come from the same
				// accessor as the internal name and be equal to it.
				getDisplayNameMethod = findNoArg(c, "getDisplayName", "getDisplay", "getFriendlyName", "getName");
			}
		} catch (Throwable ignored) {
		}
	}

    private String guessMythicId(LivingEntity entity) {
        if (entity == null) return null;

        // Metadata keys
        try {
            // The two metadata keys are matched with exactly this casing, and the string form of
            // the first non-blank value wins.
            if (entity.hasMetadata("MythicMob")) {
                for (MetadataValue v : entity.getMetadata("MythicMob")) {
                    String s = safeToString(v == null ? null : v.value());
                    if (!isBlank(s)) return s;
                }
            }
            if (entity.hasMetadata("mythicmob")) {
                for (MetadataValue v : entity.getMetadata("mythicmob")) {
                    String s = safeToString(v == null ? null : v.value());
                    if (!isBlank(s)) return s;
                }
            }
        } catch (Throwable ignored) {}

        // Scoreboard tags.
        try {
            for (String tag : entity.getScoreboardTags()) {
                if (tag == null) continue;
                // The prefix is matched on the lowercased tag, but the id is cut from the
                // original, so "MythicMob:SkeletonKing" gives "SkeletonKing"; a bare "mm:" has
                // nothing after the colon and is skipped.
                String lower = tag.toLowerCase(Locale.ROOT);

                // Recognized formats:
                // - mythicmob:<InternalName>
                // - mythicmobs:<InternalName>
                // - mm:<InternalName>
                // - mmob:<InternalName>
                if (lower.startsWith("mythicmob:") || lower.startsWith("mythicmobs:")) {
                    int idx = tag.indexOf(':');
                    if (idx >= 0 && idx + 1 < tag.length()) {
                        String candidate = tag.substring(idx + 1).trim();
                        if (!isBlank(candidate)) return candidate;
                    }
                }
                if (lower.startsWith("mm:") || lower.startsWith("mmob:")) {
                    int idx = tag.indexOf(':');
                    if (idx >= 0 && idx + 1 < tag.length()) {
                        String candidate = tag.substring(idx + 1).trim();
                        if (!isBlank(candidate)) return candidate;
                    }
                }
            }
        } catch (Throwable ignored) {}

        return null;
    }

	/* ---------------- Reflection helpers ---------------- */

	private static Method findMethod(Class<?> c, String name, Class<?>... params) {
		// Only public methods, including inherited ones, are found, and any lookup failure becomes
		// null.
		try {
			return c.getMethod(name, params);
		} catch (Throwable ignored) {
			return null;
		}
	}

	private static Method findNoArg(Class<?> c, String... names) {
		if (c == null)
			return null;
		for (String n : names) {
			try {
				Method m = c.getMethod(n);
				if (m.getParameterCount() == 0)
					return m;
			} catch (Throwable ignored) {
			}
		}
		return null;
	}

	private Object invokeNoArg(Object target, String... methodNames) {
		if (target == null)
			return null;
		for (String n : methodNames) {
			try {
				// An exception moves on to the next name, but an existing method that returns null
				// ends the search with null.
				Method m = target.getClass().getMethod(n);
				if (m.getParameterCount() == 0)
					return m.invoke(target);
			} catch (Throwable ignored) {
			}
		}
		return null;
	}

	private static String invokeString(Method m, Object target) {
		if (m == null || target == null)
			return null;
		try {
			return safeToString(m.invoke(target));
		} catch (Throwable ignored) {
			return null;
		}
	}

	/**
	 * Accepts java.util.Optional and any object with public isPresent and get methods; otherwise,
	 * or if those calls fail, the object is returned unchanged.
	 */
	private static Object unwrapOptional(Object maybeOptional) {
		if (maybeOptional == null)
			return null;
		// If it's java.util.Optional
		if (maybeOptional instanceof Optional<?> opt) {
			return opt.orElse(null);
		}
		// Handle objects with an Optional-like isPresent()/get() API
		try {
			Method isPresent = maybeOptional.getClass().getMethod("isPresent");
			Method get = maybeOptional.getClass().getMethod("get");
			if (isPresent.getReturnType() == boolean.class && get.getParameterCount() == 0) {
				boolean present = (Boolean) isPresent.invoke(maybeOptional);
				return present ? get.invoke(maybeOptional) : null;
			}
		} catch (Throwable ignored) {
		}
		return maybeOptional;
	}

	private static String tryGetInternalName(Object obj) {
		if (obj == null)
			return null;
		// Names are tried in this order, and the first non-blank result is returned, so
		// getInternalName beats getName.
		for (String mName : new String[] { "getInternalName", "getInternalNameAsString", "getMobName", "getName",
				"getTypeName" }) {
			try {
				Method m = obj.getClass().getMethod(mName);
				if (m.getParameterCount() != 0)
					continue;
				String s = safeToString(m.invoke(obj));
				if (!isBlank(s))
					return s;
			} catch (Throwable ignored) {
			}
		}
		return null;
	}

	private static String tryGetDisplayName(Object obj) {
		if (obj == null)
			return null;
		for (String mName : new String[] { "getDisplayName", "getDisplay", "getFriendlyName", "getName" }) {
			try {
				Method m = obj.getClass().getMethod(mName);
				if (m.getParameterCount() != 0)
					continue;
				String s = safeToString(m.invoke(obj));
				if (!isBlank(s))
					return s;
			} catch (Throwable ignored) {
			}
		}
		return null;
	}

	private static boolean isBlank(String s) {
		// Whitespace-only strings also count as blank.
		return s == null || s.trim().isEmpty();
	}

	private static String safeToString(Object o) {
		// Non-null objects become their toString value, and null stays null rather than becoming
		// "null".
		return o == null ? null : String.valueOf(o);
	}
}
