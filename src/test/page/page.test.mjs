// The page in headless Chromium, with a recording NativeSiren in place of the WebView's bridge.
import { test } from 'node:test';
import assert from 'node:assert/strict';
import { createRequire } from 'node:module';
import { fileURLToPath, pathToFileURL } from 'node:url';

const { chromium } = createRequire(import.meta.url)('playwright-core');
const page = pathToFileURL(fileURLToPath(new URL('../../main/assets/index.html', import.meta.url))).href;

test('the page drives the bridge', async () => {
    const browser = await chromium.launch({
        executablePath: '/usr/bin/chromium',
        args: ['--headless', '--no-sandbox', '--disable-gpu', '--no-first-run', '--disable-background-networking',
            '--disable-component-update', '--disable-sync'],
    });
    try {
        const tab = await browser.newPage();
        await tab.addInitScript(() => {
            let mode = '', rumbler = false;
            const answers = {
                modes: () => 'wail,yelp', currentMode: () => mode, isRumblerOn: () => rumbler, level: () => 0.5,
                version: () => '2.0', playSiren: (id) => { mode = id; }, setRumbler: (on) => { rumbler = on; },
            };
            window.calls = [];
            window.NativeSiren = new Proxy({}, { get: (_, name) => (...args) => {
                if (/^(play|stop|set|exit)/.test(name)) window.calls.push([name, ...args]);
                return answers[name]?.(...args);
            } });
        });
        await tab.goto(page);
        assert.deepEqual(await tab.locator('#modes button').allTextContents(), ['wail', 'yelp']);
        await tab.click('text=wail');
        assert.match(await tab.getAttribute('text=wail', 'class'), /on/);
        await tab.click('text=wail');
        await tab.click('#rumbler');
        await tab.locator('#mid').fill('-6');
        await tab.click('#exit');
        assert.deepEqual(await tab.evaluate(() => window.calls), [
            ['playSiren', 'wail'], ['playSiren', ''], ['setRumbler', true], ['setEq', 0, -6, 0], ['exitApp'],
        ]);
    } finally {
        await browser.close();
    }
});
