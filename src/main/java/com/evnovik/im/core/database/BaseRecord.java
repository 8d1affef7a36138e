package com.evnovik.im.core.database;

import org.litepal.crud.DataSupport;

import java.io.Serializable;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

/**
 * Base of the app's LitePal models: what they add to DataSupport. Each model names the row that it
 * stands for by its own key, keyWhere(): a where clause and its values (e.g. "messageId=?", id).
 * - replaceSave(): writes the whole object over the stored row with its key, fields left at null,
 *   0 or false included, or inserts it when there is none. A saved object whose key changed keeps
 *   its row.
 * - updateSave(): the same, only when the row exists.
 * - findFirstData(): the stored row with this object's key, or null.
 * - clone(): a new, unsaved object with the same field values, so saving it adds a row.
 */
public abstract class BaseRecord<T extends BaseRecord<T>> extends DataSupport implements Serializable {

    protected abstract String[] keyWhere();

    public boolean replaceSave() {
        for (Field f : fields()) {
            Object v = get(f, this);
            if (v == null || f.getType().isPrimitive() && (Boolean.FALSE.equals(v)
                    || v instanceof Number && ((Number) v).doubleValue() == 0)) {
                setToDefault(f.getName());
            }
        }
        return saveOrUpdate(keyWhere());
    }

    public boolean updateSave() {
        return findFirstData() != null && replaceSave();
    }

    @SuppressWarnings("unchecked")
    public T findFirstData() {
        return (T) DataSupport.where(keyWhere()).findFirst(getClass());
    }

    @Override
    @SuppressWarnings("unchecked")
    public T clone() {
        try {
            T copy = (T) getClass().getDeclaredConstructor().newInstance();
            copy.copyFieldsFrom((T) this);
            return copy;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Takes the field values of other (same class); this object keeps its own row, if any. */
    protected void copyFieldsFrom(T other) {
        for (Field f : fields()) {
            try {
                f.set(this, get(f, other));
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** The model's own fields, those of its superclasses up to this one included. */
    private List<Field> fields() {
        List<Field> list = new ArrayList<>();
        for (Class<?> c = getClass(); c != BaseRecord.class; c = c.getSuperclass()) {
            for (Field f : c.getDeclaredFields()) {
                if ((f.getModifiers() & (Modifier.STATIC | Modifier.TRANSIENT)) != 0) continue;
                f.setAccessible(true);
                list.add(f);
            }
        }
        return list;
    }

    private static Object get(Field f, Object o) {
        try {
            return f.get(o);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }
}
