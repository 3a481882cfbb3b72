package model;

import com.google.gson.JsonElement;

/**
 * Base of the editor's composition models. Each model writes itself with toJson() and is read back
 * by its JsonObject constructor; copyProperty(target) copies this model's values into target.
 * signChanged(other) compares this model with an earlier state of it (by its JSON), and
 * hasChanged() reports the result. The flag is transient, so neither gson nor toJson writes it.
 */
public abstract class JsonModel<T> {
    private transient boolean changed = true;

    public abstract JsonElement toJson();

    /**
     * Copies this model's values into target. Subclasses copy their own fields and call super.
     */
    public void copyProperty(T target) {
    }

    /**
     * Marks this model as changed when there is no earlier state (null) or when its JSON differs
     * from the earlier state's JSON.
     */
    public void signChanged(T previous) {
        if (previous == null) {
            changed = true;
            return;
        }
        if (previous == this) {
            changed = false;
            return;
        }
        JsonElement mine = toJson();
        if (!(previous instanceof JsonModel)) {
            changed = true;
            return;
        }
        JsonElement theirs = ((JsonModel<?>) previous).toJson();
        changed = mine == null ? theirs != null : !mine.equals(theirs);
    }

    public boolean hasChanged() {
        return changed;
    }

    public void setChanged(boolean changed) {
        this.changed = changed;
    }
}
