/*
 * Names three load stages, INIT, PRELOAD and VIEW, visible only inside this package.
 */
package com.norratro.adview.state;

enum LoadState {
    INIT,
    
    PRELOAD,

    VIEW
};
