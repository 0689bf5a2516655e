/*
 * Scroll directions: ObservableScrollView assigns UP when the offset grows and DOWN when it
 * shrinks.
 */
package cn.velrovo.utilscore.widget;

public enum ScrollState {
    STOP,
    UP,
    DOWN
}
