package com.mivorio.dev876742.app999136;

/**
 * How tracks are played: streamed through AudioService.
 */
enum PlayerType {
    STREAM
}
