/*
 * An empty interface that has no members to implement.
 */
package com.app.hero.ui.page.live.utils

interface PlayerMarker {

}
