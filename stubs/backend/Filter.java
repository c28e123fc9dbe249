/*
 * Stand-in for the app's REST backend (part of the backend stand-in, see BackendStub): LoopBack's
 * `filter` query parameter (where, order, skip/offset, limit). Not the real backend; own code.
 */
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

/** Applies a LoopBack filter object to a list of stored records. */
final class Filter {
    private Filter() {
    }

    static List<JsonObject> apply(List<JsonObject> rows, JsonObject filter) {
        List<JsonObject> out = new ArrayList<>();
        JsonObject where = filter != null && filter.has("where") && filter.get("where").isJsonObject() ? filter.getAsJsonObject("where") : null;
        for (JsonObject row : rows) {
            if (where == null || matches(row, where)) {
                out.add(row);
            }
        }
        if (filter == null) {
            return out;
        }
        if (filter.has("order")) {
            JsonElement order = filter.get("order");
            List<String> keys = new ArrayList<>();
            if (order.isJsonArray()) {
                for (JsonElement e : order.getAsJsonArray()) keys.add(e.getAsString());
            } else {
                keys.add(order.getAsString());
            }
            Comparator<JsonObject> cmp = null;
            for (String key : keys) {
                String[] parts = key.trim().split("\\s+");
                boolean desc = parts.length > 1 && "DESC".equalsIgnoreCase(parts[1]);
                Comparator<JsonObject> c = (x, y) -> compare(x.get(parts[0]), y.get(parts[0]));
                c = desc ? c.reversed() : c;
                cmp = cmp == null ? c : cmp.thenComparing(c);
            }
            out.sort(cmp);
        }
        int skip = number(filter, "skip", number(filter, "offset", 0));
        int limit = number(filter, "limit", Integer.MAX_VALUE);
        int from = Math.min(skip, out.size());
        return new ArrayList<>(out.subList(from, (int) Math.min(out.size(), (long) from + limit)));
    }

    /** skip/limit arrive as numbers or as numeric strings. */
    private static int number(JsonObject filter, String key, int def) {
        JsonElement e = filter.get(key);
        if (e == null || e.isJsonNull()) return def;
        try {
            return (int) Double.parseDouble(e.getAsString());
        } catch (NumberFormatException ex) {
            return def;
        }
    }

    static boolean matches(JsonObject row, JsonObject where) {
        for (Map.Entry<String, JsonElement> cond : where.entrySet()) {
            String key = cond.getKey();
            JsonElement want = cond.getValue();
            if ("and".equals(key) || "or".equals(key)) {
                boolean any = false, all = true;
                for (JsonElement sub : want.getAsJsonArray()) {
                    boolean m = matches(row, sub.getAsJsonObject());
                    any |= m;
                    all &= m;
                }
                if ("and".equals(key) ? !all : !any) return false;
                continue;
            }
            JsonElement have = row.get(key);
            if (want.isJsonObject()) {
                for (Map.Entry<String, JsonElement> op : want.getAsJsonObject().entrySet()) {
                    if (!test(have, op.getKey(), op.getValue())) return false;
                }
            } else if (!test(have, "eq", want)) {
                return false;
            }
        }
        return true;
    }

    private static boolean test(JsonElement have, String op, JsonElement arg) {
        switch (op) {
            case "eq":
                return compare(have, arg) == 0 && have != null && !have.isJsonNull() || isNull(have) && isNull(arg);
            case "neq":
                return !test(have, "eq", arg);
            case "inq":
            case "nin":
                boolean in = false;
                for (JsonElement e : (JsonArray) arg) in |= test(have, "eq", e);
                return "inq".equals(op) == in;
            case "gt":
                return !isNull(have) && compare(have, arg) > 0;
            case "gte":
                return !isNull(have) && compare(have, arg) >= 0;
            case "lt":
                return !isNull(have) && compare(have, arg) < 0;
            case "lte":
                return !isNull(have) && compare(have, arg) <= 0;
            case "exists":
                return isNull(have) != arg.getAsBoolean();
            default:
                return false;
        }
    }

    private static boolean isNull(JsonElement e) {
        return e == null || e.isJsonNull();
    }

    /** Numbers as numbers, dates as instants, everything else as text; nulls sort last. */
    static int compare(JsonElement a, JsonElement b) {
        if (isNull(a) || isNull(b)) return isNull(a) == isNull(b) ? 0 : isNull(a) ? 1 : -1;
        if (!a.isJsonPrimitive() || !b.isJsonPrimitive()) return a.toString().compareTo(b.toString());
        String x = a.getAsString(), y = b.getAsString();
        try {
            return Double.compare(Double.parseDouble(x), Double.parseDouble(y));
        } catch (NumberFormatException ignored) {
            // not numbers
        }
        Instant dx = BackendStub.parseDate(x), dy = BackendStub.parseDate(y);
        if (dx != null && dy != null) return dx.compareTo(dy);
        return x.compareTo(y);
    }
}
