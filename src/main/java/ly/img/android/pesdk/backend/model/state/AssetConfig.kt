package ly.img.android.pesdk.backend.model.state

import ly.img.android.pesdk.backend.model.state.manager.ImglySettings

/**
 * Settings model of the editor's assets.
 */
class AssetConfig : ImglySettings()
