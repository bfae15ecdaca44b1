#!/usr/bin/python3
"""Stand-in for the Parakeet TDT 0.6b v3 ONNX export, whose weights (hundreds of MB) can't be had here.

Writes a tiny model with the export's file names, inputs and outputs into tiny-parakeet/:
  nemo128.onnx             waveforms [1, N], waveforms_lens [1] -> features [1, 128, N/160+1], features_lens
                           (natural log of the magnitudes of 128 Hann-windowed DFT bins, 31.25 Hz apart, 160-sample hop)
  encoder-model.onnx       audio_signal, length -> outputs [1, 2, ceil(F/8)], encoded_lengths
                           (8x average pooling, then the levels of the 500 Hz and the 1000 Hz bin)
  decoder_joint-model.onnx encoder_outputs [1, 2, 1], targets [1, 1] int32, target_length [1] int32,
                           input_states_1/2 [2, 1, 8] -> outputs [1, 1, 1, 4 + 5], prednet_lengths,
                           output_states_1/2 (token logits, then duration logits for 0..4 frames)
  vocab.txt                <unk>, "hello" (a 500 Hz tone), "world" (a 1000 Hz tone), <blk>
A tone (amplitude 0.3 or more) emits its word once: the joint suppresses the token that the prediction
network last saw. Silence, and speech alone, decode to blanks. Needs Debian's python3-onnx and python3-numpy; run it with /usr/bin/python3.
"""
import os
import numpy as np
import onnx
from onnx import TensorProto, helper, numpy_helper

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), "tiny-parakeet")
WINDOW, HOP, BINS, STATE = 400, 160, 128, 8
VOCAB = ["<unk>", "\u2581hello", "\u2581world", "<blk>"]


def const(name, array):
    return numpy_helper.from_array(np.asarray(array), name)


def save(graph, name):
    model = helper.make_model(graph, opset_imports=[helper.make_opsetid("", 13)])
    model.ir_version = 7
    onnx.checker.check_model(model)
    onnx.save(model, os.path.join(OUT, name))


def preprocessor():
    n = np.arange(WINDOW)
    hann = 0.5 - 0.5 * np.cos(2 * np.pi * n / WINDOW)
    freqs = np.arange(BINS) * 31.25
    cos = np.cos(2 * np.pi * freqs[:, None] * n[None, :] / 16000) * hann
    sin = np.sin(2 * np.pi * freqs[:, None] * n[None, :] / 16000) * hann
    kernels = np.concatenate([cos, sin])[:, None, :].astype(np.float32)
    nodes = [
        helper.make_node("Pad", ["waveforms", "pads"], ["padded"]),
        helper.make_node("Unsqueeze", ["padded", "axis1"], ["signal"]),
        helper.make_node("Conv", ["signal", "kernels"], ["spectrum"], strides=[HOP]),
        helper.make_node("Mul", ["spectrum", "spectrum"], ["power"]),
        helper.make_node("Split", ["power"], ["real2", "imag2"], axis=1),
        helper.make_node("Add", ["real2", "imag2"], ["power2"]),
        helper.make_node("Sqrt", ["power2"], ["magnitude"]),
        helper.make_node("Add", ["magnitude", "floor"], ["floored"]),
        helper.make_node("Log", ["floored"], ["features"]),
        helper.make_node("Div", ["waveforms_lens", "hop"], ["hops"]),
        helper.make_node("Add", ["hops", "one"], ["features_lens"]),
    ]
    graph = helper.make_graph(
        nodes, "nemo128",
        [helper.make_tensor_value_info("waveforms", TensorProto.FLOAT, [1, "samples"]),
         helper.make_tensor_value_info("waveforms_lens", TensorProto.INT64, [1])],
        [helper.make_tensor_value_info("features", TensorProto.FLOAT, [1, BINS, "frames"]),
         helper.make_tensor_value_info("features_lens", TensorProto.INT64, [1])],
        [const("pads", np.array([0, WINDOW // 2, 0, WINDOW // 2], np.int64)), const("axis1", np.array([1], np.int64)),
         const("kernels", kernels), const("floor", np.float32(1e-5)),
         const("hop", np.array([HOP], np.int64)), const("one", np.array([1], np.int64))])
    save(graph, "nemo128.onnx")


def encoder():
    pick = np.zeros((BINS, 2), np.float32)
    pick[16, 0] = 1.0  # 500 Hz
    pick[32, 1] = 1.0  # 1000 Hz
    nodes = [
        helper.make_node("AveragePool", ["audio_signal"], ["pooled"], kernel_shape=[8], strides=[8], ceil_mode=1),
        helper.make_node("Transpose", ["pooled"], ["frames_first"], perm=[0, 2, 1]),
        helper.make_node("MatMul", ["frames_first", "pick"], ["levels"]),
        helper.make_node("Transpose", ["levels"], ["outputs"], perm=[0, 2, 1]),
        helper.make_node("Add", ["length", "seven"], ["rounded"]),
        helper.make_node("Div", ["rounded", "eight"], ["encoded_lengths"]),
    ]
    graph = helper.make_graph(
        nodes, "encoder",
        [helper.make_tensor_value_info("audio_signal", TensorProto.FLOAT, [1, BINS, "frames"]),
         helper.make_tensor_value_info("length", TensorProto.INT64, [1])],
        [helper.make_tensor_value_info("outputs", TensorProto.FLOAT, [1, 2, "encoded"]),
         helper.make_tensor_value_info("encoded_lengths", TensorProto.INT64, [1])],
        [const("pick", pick), const("seven", np.array([7], np.int64)), const("eight", np.array([8], np.int64))])
    save(graph, "encoder-model.onnx")


def decoder_joint():
    # Token logits: <unk> never, "hello" and "world" by their tone's level (the log magnitude of its
    # bin), <blk> at level 3, above what speech alone gives those bins.
    from_frame = np.array([[0, 1, 0, 0], [0, 0, 1, 0]], np.float32)
    token_bias = np.array([-1000, 0, 0, 3], np.float32)
    # The token the prediction network last saw is not emitted again.
    from_previous = np.diag([0, -1000, -1000, 0]).astype(np.float32)
    # Durations 0..4 frames: always 2.
    durations = np.array([[0, 0, 1, 0, 0]], np.float32)
    nodes = [
        helper.make_node("Reshape", ["encoder_outputs", "frame_shape"], ["frame"]),
        helper.make_node("MatMul", ["frame", "from_frame"], ["frame_logits"]),
        helper.make_node("Cast", ["targets"], ["targets64"], to=TensorProto.INT64),
        helper.make_node("OneHot", ["targets64", "depth", "onehot_values"], ["previous3"]),
        helper.make_node("Reshape", ["previous3", "frame_shape4"], ["previous"]),
        helper.make_node("MatMul", ["previous", "from_previous"], ["previous_logits"]),
        helper.make_node("Add", ["frame_logits", "previous_logits"], ["sum_logits"]),
        helper.make_node("Add", ["sum_logits", "token_bias"], ["token_logits"]),
        helper.make_node("Concat", ["token_logits", "durations"], ["logits"], axis=1),
        helper.make_node("Reshape", ["logits", "out_shape"], ["outputs"]),
        helper.make_node("Identity", ["target_length"], ["prednet_lengths"]),
        helper.make_node("Identity", ["input_states_1"], ["output_states_1"]),
        helper.make_node("Identity", ["input_states_2"], ["output_states_2"]),
    ]
    states = [2, 1, STATE]
    graph = helper.make_graph(
        nodes, "decoder_joint",
        [helper.make_tensor_value_info("encoder_outputs", TensorProto.FLOAT, [1, 2, 1]),
         helper.make_tensor_value_info("targets", TensorProto.INT32, [1, 1]),
         helper.make_tensor_value_info("target_length", TensorProto.INT32, [1]),
         helper.make_tensor_value_info("input_states_1", TensorProto.FLOAT, states),
         helper.make_tensor_value_info("input_states_2", TensorProto.FLOAT, states)],
        [helper.make_tensor_value_info("outputs", TensorProto.FLOAT, [1, 1, 1, len(VOCAB) + 5]),
         helper.make_tensor_value_info("prednet_lengths", TensorProto.INT32, [1]),
         helper.make_tensor_value_info("output_states_1", TensorProto.FLOAT, states),
         helper.make_tensor_value_info("output_states_2", TensorProto.FLOAT, states)],
        [const("frame_shape", np.array([1, 2], np.int64)), const("from_frame", from_frame),
         const("depth", np.array([len(VOCAB)], np.int64)), const("onehot_values", np.array([0, 1], np.float32)),
         const("frame_shape4", np.array([1, len(VOCAB)], np.int64)), const("from_previous", from_previous),
         const("token_bias", token_bias), const("durations", durations),
         const("out_shape", np.array([1, 1, 1, len(VOCAB) + 5], np.int64))])
    save(graph, "decoder_joint-model.onnx")


if __name__ == "__main__":
    os.makedirs(OUT, exist_ok=True)
    preprocessor()
    encoder()
    decoder_joint()
    with open(os.path.join(OUT, "vocab.txt"), "w", encoding="utf-8") as f:
        f.writelines(f"{piece} {i}\n" for i, piece in enumerate(VOCAB))
