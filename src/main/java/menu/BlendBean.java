package menu;

/**
 * The blend entry of an asset in a template's composition data (CompositionBean.AssetBean). The
 * app reads none of its values, so gson maps no field of it.
 */
public class BlendBean {
}
