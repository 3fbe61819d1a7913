package mx.talviren.tamps.utils;

import java.io.Serializable;

/**
 * A user found by a search, as listed in BDItemsBean.
 */
public class UserBean implements Serializable {

    /**
     * Fixed at 1 so serialized users keep deserializing after recompiling.
     */
    static final long serialVersionUID = 1;
}
