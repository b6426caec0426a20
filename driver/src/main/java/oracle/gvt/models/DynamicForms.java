package oracle.gvt.models;

/**
 * Form values a client sends along with an expand request; the drivers only pass it on.
 */
public class DynamicForms {
}
