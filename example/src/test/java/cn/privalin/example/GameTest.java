package cn.privalin.example;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;

/** A test class that plays in one loaded game and starts each test from the default settings. */
public abstract class GameTest {
    @BeforeAll
    static void startGame() {
        TestGame.start();
    }

    @BeforeEach
    void resetGame() {
        TestGame.reset();
    }
}
