package mx.talviren.tamps.utils;

import java.io.Serializable;

/**
 * An entry of one of the lookup lists in BDItemsBean.
 */
public class ItemElement implements Serializable {

    /**
     * Fixed at 1 so serialized entries keep deserializing after recompiling.
     */
    static final long serialVersionUID = 1;
}
