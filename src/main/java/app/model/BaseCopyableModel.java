package app.model;

import model.JsonModel;

/**
 * A composition model that can be bound to a main-track asset: it remembers the asset's id and the
 * offset into that asset in source time (see MediaAssetsComposition.bindAssetByTime). The binding
 * lives in memory only and is copied with copyProperty.
 */
public abstract class BaseCopyableModel<T> extends JsonModel<T> {
    private transient String bindAssetId = "";
    private transient double relativeCurrentAssetDuration = 0;

    public String getBindAssetId() {
        return bindAssetId == null ? "" : bindAssetId;
    }

    public void setBindAssetId(String bindAssetId) {
        this.bindAssetId = bindAssetId;
    }

    public double getRelativeCurrentAssetDuration() {
        return relativeCurrentAssetDuration;
    }

    public void setRelativeCurrentAssetDuration(double relativeCurrentAssetDuration) {
        this.relativeCurrentAssetDuration = relativeCurrentAssetDuration;
    }

    @Override
    public void copyProperty(T target) {
        super.copyProperty(target);
        if (!(target instanceof BaseCopyableModel)) {
            return;
        }
        BaseCopyableModel<?> model = (BaseCopyableModel<?>) target;
        model.bindAssetId = bindAssetId;
        model.relativeCurrentAssetDuration = relativeCurrentAssetDuration;
    }
}
