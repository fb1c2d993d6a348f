package br.com.elnoza.integrador.utils;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;

/** Decisão de root: build com chaves de teste é root; um build de release sem su não é. */
@RunWith(RobolectricTestRunner.class)
public class RootUtilTest {

    @Test
    public void buildDeReleaseSemSuNaoEhRoot() {
        ShadowBuild.setTags("release-keys");
        assertFalse(RootUtil.isDeviceRooted());
    }

    @Test
    public void buildComChavesDeTesteEhRoot() {
        ShadowBuild.setTags("test-keys");
        assertTrue(RootUtil.isDeviceRooted());
    }
}
