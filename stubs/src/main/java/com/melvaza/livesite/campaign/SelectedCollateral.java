// Stand-in for the host's campaign API (not the real product): the collateral a channel has selected.
package com.melvaza.livesite.campaign;

public class SelectedCollateral {
    private AbstractCollateral collateralInstance;

    public AbstractCollateral getCollateralInstance() {
        return collateralInstance;
    }

    public void setCollateralInstance(AbstractCollateral collateralInstance) {
        this.collateralInstance = collateralInstance;
    }
}
