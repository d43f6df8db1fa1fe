package jp.evnerix.toppage;

// 中身を持たない空クラス。
public final class SpeechInputPluginBackport {}
